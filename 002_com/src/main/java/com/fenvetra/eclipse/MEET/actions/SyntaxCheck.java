/*
 * Checks the syntax of editor text with the expression parser and reports the outcome in a dialog.
 * run picks the text to check: the remembered non-empty selection, the document for inputs without
 * a workspace file, or otherwise the file's contents. parseFile feeds that text to the parser. On
 * a recognition error, setEditorSelection highlights the failing character before the message is
 * shown, and it uses the remembered selection to map parser positions back to document offsets.
 */
package com.fenvetra.eclipse.MEET.actions;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.mexprparser.MExprParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class SyntaxCheck
	implements IEditorActionDelegate 
{
	private IEditorPart editor_;
	/**
	 * Updated only for non-empty text selections, and otherwise kept between runs.
	 */
	private ITextSelection currentTextSelection_;
	
	public SyntaxCheck(){
	}
	
	public void setActiveEditor(IAction action, IEditorPart targetEditor){
		editor_ = targetEditor;
	}
	
	public void run(IAction action){
		IFile actionFile = null;
		
	    IEditorInput input = editor_.getEditorInput();
	    if (input instanceof FileEditorInput) {
	      FileEditorInput fileInput = (FileEditorInput) input;
	      actionFile = fileInput.getFile();
	    }		
		
		InputStreamReader inputStreamReader;
		Reader reader;
		try{
			// A selection of at least one character takes precedence over the whole file or
			// document.
			if(currentTextSelection_ != null && currentTextSelection_.getLength() > 0){
				reader = new StringReader(currentTextSelection_.getText());
			} else if(actionFile == null){
				// Inputs without a workspace file are checked from the editor's document text.
				if(!(editor_ instanceof ITextEditor))
					return;
				IDocument document = ((ITextEditor)editor_).getDocumentProvider().getDocument(input);
				reader = new StringReader(document.get());
			} else {
				inputStreamReader = new InputStreamReader(actionFile.getContents());
				reader = (Reader)inputStreamReader;	
			}
			// actionFile is null for inputs that are not workspace files; parseFile passes it on,
			// but setEditorSelection never reads it.
			parseFile(reader, actionFile);
		} catch(CoreException x){
			
		}
	}
	
	public void selectionChanged(IAction action, ISelection selection){
		if(!selection.isEmpty() && (selection instanceof ITextSelection)) {
			currentTextSelection_ = (ITextSelection)selection;
		}
	}
	
	void parseFile(Reader input, IFile file)
	{
		MExprParser parser = new MExprParser();
		String text;
		parser.generate(input);
		if(parser.isParseError())
		{
			// A recognition error carries a character position; other parse errors produce only a
			// general message.
			if(parser.recognitionError())		
			{
				int charPosition = parser.getCharPosition();
				// mark the position of the error
				text = setEditorSelection(charPosition, file);
				messageDialog(text, true);
			} else 
				{
					text = "There is an error in the Wolfram Language code.";
						messageDialog(text, true);
			}
		} else {
				text = "The Wolfram Language code is syntactically correct.";
					messageDialog(text, false);
		}
	}
	
	String setEditorSelection(int pos, IFile file)
	{
		// Without a source editor there is no selection to move, so only a general message is
		// returned.
		if(!(editor_ instanceof MathematicaSourceEditor))
			return "There is an error in the Mathematica code.";

		MathematicaSourceEditor sourceEditor = (MathematicaSourceEditor)editor_;
		IDocumentProvider documentProvider = sourceEditor.getDocumentProvider();
		IDocument document = documentProvider.getDocument(editor_.getEditorInput());
		
		if(currentTextSelection_ != null && currentTextSelection_.getLength() > 0){
			// Parser positions are relative to the parsed text, so the selection offset is added
			// back: an error at 3 in a selection starting at 100 marks offset 103.
			pos += currentTextSelection_.getOffset();
		}		
		TextSelection selection = new TextSelection(document, pos, 1);
		sourceEditor.setSelection(selection);
		// mark the position the selection shows this as an
		// error in the source
		int documentLength = document.getLength();
		// A position at or past the end of the document means the parser ran out of input.
		if(pos >= documentLength)
			return "There is an error in the Wolfram Language code. The file ended unexpectedly.";
		else 
			return "There is an error in the Wolfram Language code. The selection indicates the location " +
				"of the error.";
	}
	
	void messageDialog(String text, boolean error)
	{
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();		
		// With no active window there is no shell for the dialog, so the outcome is not shown and
		// only the missing window is logged.
		if(window == null)
		{
			MEETPlugin.log(IStatus.ERROR, "No active window", null);
			return;
		}
		if(error) {
			MessageDialog.openError(
				window.getShell(),
				"Wolfram Language Syntax Check",
				text);
		} else {
			MessageDialog.openInformation(
					window.getShell(), 
					"Wolfram Language Syntax Check",
					text);
		}
	}
}
