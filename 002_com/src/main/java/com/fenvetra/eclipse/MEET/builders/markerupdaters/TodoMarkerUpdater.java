package com.fenvetra.eclipse.MEET.builders.markerupdaters;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Comment;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.problemdetectors.ProblemDetectorEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 *  This MarkerUpdater is dumb; it simply deletes and then re-adds all markers each time....
 */
public class TodoMarkerUpdater implements IMarkerUpdater {

	public void update(IResource resource, MathematicaSourceModel model, MathematicaProjectModel projModel, ProblemDetectorEvent event, IProgressMonitor monitor) {
		event.getStart();
		event.getEnd();
		event.getReparsed();

		List allComments = model.getAllComments();
		List todos = new ArrayList();
		Iterator iter = allComments.iterator();
		while (iter.hasNext()) {
			Comment currComment = (Comment) iter.next();
			String commentContent = currComment.getSource();

			// Find the index of the first occurrence of "TODO":
			int indexOfTodo = commentContent.indexOf("TODO");

			// Add a marker for the Todo warning:
			int[] commentSourceRange = currComment.getSourceRange();
			while (indexOfTodo > 0) {

				Todo todo = new Todo();

				// Figure out the range of the todo:
				int nextNewLineIndex = commentContent.indexOf('\n', indexOfTodo);
				if (nextNewLineIndex < 0)
					nextNewLineIndex = commentContent.length() - 2; // stop before the last two characters
				int endIndex = Math.min(commentContent.length(), nextNewLineIndex);
				todo.content = commentContent.substring(indexOfTodo, endIndex);
				// On CRLF line endings the cut stops at the '\n', so a trailing '\r' is removed
				// from the message.
				if (todo.content.endsWith("\r")) {
					String tmp = todo.content;
					todo.content = tmp.substring(0, tmp.length() -1);
				}

				// Offsets are made absolute by adding the comment's start offset in the file.
				todo.sourceRange = new int[] {commentSourceRange[0] + indexOfTodo, commentSourceRange[0] + endIndex };

				int linenum = model.getLineOfOffset(todo.sourceRange[0]);

				todo.lineNumber = linenum;

				todos.add(todo);
				
				indexOfTodo = commentContent.indexOf("TODO", endIndex /* one past the last index of the last found todo */);
			}
		}

		updateTodoMarkers(resource, todos);
	}
	
	class Todo{
		public String content;
		public int[] sourceRange;
		public int lineNumber;
	}

	private void updateTodoMarkers(IResource resource, List todos) {

		// With a null resource nothing is deleted or added.
		if (resource == null)
			return;

		// Now re-add all applicable markers.
		if (todos.size() > 0) {			

			try {
				// With includeSubtypes set to false, only plain task markers are removed, and
				// markers of subtypes are left alone.
				resource.deleteMarkers("org.eclipse.core.resources.taskmarker", false, IResource.DEPTH_ONE);

				Iterator iter = todos.iterator();
				while (iter.hasNext()){
					Todo todo = (Todo) iter.next();
					addTodoMarker(todo.content, resource, todo.sourceRange, todo.lineNumber);
				}
				
			} catch (CoreException e) {
				MEETPlugin.log(Status.ERROR, e.getMessage(), e);
			}
		} else {
			try{
				// Delete the task marks
				resource.deleteMarkers("org.eclipse.core.resources.taskmarker", false, IResource.DEPTH_ONE);
			} catch (CoreException e){
				MEETPlugin.log(Status.ERROR, e.getMessage(), e);
			}
		}
	}
	
	private void addTodoMarker(String warning, final IResource sourceFile, int[] sourceRange, int linenum){
		final Map errorAttribs = new HashMap();
		errorAttribs.put(IMarker.MESSAGE, warning);
		errorAttribs.put(IMarker.CHAR_START, new Integer(sourceRange[0]));
		errorAttribs.put(IMarker.CHAR_END, new Integer(sourceRange[1] + 1));
		errorAttribs.put(IMarker.TRANSIENT, Boolean.FALSE);
		// A line number of -1 leaves the attribute out; any other value is stored one higher.
		if (linenum != -1) errorAttribs.put(IMarker.LINE_NUMBER, new Integer(linenum).intValue() + 1);

		IWorkspaceRunnable r = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {
				IMarker marker = sourceFile.createMarker("org.eclipse.core.resources.taskmarker");
				marker.setAttributes(errorAttribs);
			}
		};

		try {
			// Each marker is created in a separate workspace operation of its own, and a failure
			// is logged and skipped.
			sourceFile.getWorkspace().run(r, null);
		} catch (CoreException e) {
			MEETPlugin.log(Status.ERROR, e.getMessage(), e);
		}
	}	
}
