/*
 * Records an ordered list of editor events: document edits, model changes, and UI and model
 * presentation regions. getLogText packs three things into a zip under the plugin state location:
 * the snapshot written by setInput, that event list, and the source model's local variables. Every
 * event recorder is synchronized on the logger, so events from different threads are appended one
 * at a time.
 */
package com.fenvetra.eclipse.MEET.loggers;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.variables.VariableData;
import com.fenvetra.mexpr.MExpr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.ITypedRegion;

public class LocalVariableLogger extends EditorLogger {

	/**
	 * LogRegion entries, kept in arrival order.
	 */
	Vector changes_ = new Vector();
	
	public LocalVariableLogger(MathematicaSourceEditor editor) {
		super(editor);
	}

	public synchronized void addUIPresentation(ITypedRegion region) {
		if (changes_ == null)
			return;
		// The fourth field holds the region's type here, escaped edit text for document events and
		// an empty string for model changes.
		LogRegion reg = new LogRegion("UI", region.getOffset(), region.getLength(), region.getType());
		changes_.add(reg);
	}
	
	public synchronized void addModelPresentation(ITypedRegion region) {
		if (changes_ == null)
			return;
		LogRegion reg = new LogRegion("ModelPresentation", region.getOffset(), region.getLength(), region.getType());
		changes_.add(reg);	
	}
	
	/**
	 * Wraps text in angle brackets, puts a backslash before each backslash and '>', and turns a
	 * newline into \n; for example, a>b plus newline plus c becomes <a\>b\nc>, and null becomes
	 * <>.
	 */
	String fixText(String text) {
		StringBuffer buff = new StringBuffer("<");
		if (text == null)
			text = "";
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '\\' || ch == '>')
				buff.append('\\');
			if (ch == '\n') {
				buff.append('\\');
				ch = 'n';
			}
			buff.append(ch);
		}
		buff.append('>');
		return buff.toString();
	}
	
	synchronized void addDocumentEvent(DocumentEvent e) {
		if (changes_ == null)
			return;
		LogRegion reg = new LogRegion("Document", e.getOffset(), e.getLength(), fixText(e.getText()));
		changes_.add(reg);		
	}
	
	public synchronized void addModelEvents(int minOffset, int maxLength) {
		if (changes_ == null)
			return;
		// The maxLength argument fills the length slot.
		LogRegion reg = new LogRegion("ModelChange", minOffset, maxLength, "");
		changes_.add(reg);		
	}
	
	class LogRegion {
		String fLogType;
		int fOffset;
		int fLength;
		String fType;
		LogRegion(String logType, int offset, int length, String type) {
			fLogType = logType;
			fOffset = offset;
			fLength = length;
			fType = type;
		}
	}
	
	void writeChangeData(Writer writer) throws IOException {
		Enumeration e = changes_.elements();
		while (e.hasMoreElements()) {
			LogRegion reg = (LogRegion)e.nextElement();
			// One space-separated line per entry, for example "Document 10 0 <x>".
			writer.write(reg.fLogType + " " + reg.fOffset + " " + reg.fLength + " " + reg.fType + "\n");
		}
	}
	
	void writeLocalVariables(Writer writer) throws IOException {
		// Each local variable is written as original name, expression, declaration flag, and start
		// and end character positions taken from the source model.
		MathematicaSourceModel model = (MathematicaSourceModel)editor_.getAdapter(MathematicaSourceModel.class);
		List localVars = model.getLocalVariables();
		Iterator varIter = localVars.iterator();
		while(varIter.hasNext()) {
			VariableData var = (VariableData)varIter.next();
			MExpr varExpr = var.fVariable;
			int start = model.startPositionFromTokenIndex(varExpr);
			int end = model.endPositionFromTokenIndex(varExpr);
			writer.write(var.fOrigName + " " + varExpr + " " + var.fDeclareQ + 
					" " + start + " " + end + "\n");			
		}
	}
	
	public String getLogText() {
		// The zip is named after the file plus "_LOG.zip" and is overwritten on each call; any I/O
		// failure returns null instead of the message.
		IPath zipFile = MEETPlugin.getDefault().getStateLocation();
		zipFile = zipFile.append(filename_ + "_LOG.zip");
		String zipName = zipFile.toOSString();
		FileOutputStream fstm;
		try {
			fstm = new FileOutputStream(zipName);
		} catch (FileNotFoundException e) {
			return null;
		}
		ZipOutputStream zstm = new ZipOutputStream(fstm);
		OutputStreamWriter writer = new OutputStreamWriter(zstm);
		try {
			ZipEntry ent = new ZipEntry(filename_);
			// Each of the three entries is compressed with DEFLATED.
			ent.setMethod(ZipOutputStream.DEFLATED);
			zstm.putNextEntry(ent);
			File fileCopy = new File(location_, filename_);
			FileReader reader = new FileReader(fileCopy);
			char[] buff = new char[1024];
			int num;
			// Copies the snapshot in 1024-character chunks until read returns -1.
			while ((num = reader.read(buff)) >= 0) {
				writer.write(buff, 0, num);
			}
			reader.close();
			// The writer buffers characters, so it must be flushed before the next putNextEntry,
			// or text would land in the wrong entry.
			writer.flush();
			ent = new ZipEntry("Changes_" + filename_);
			ent.setMethod(ZipOutputStream.DEFLATED);
			zstm.putNextEntry(ent);
			writeChangeData(writer);
			writer.flush();
			ent = new ZipEntry("LocalVariables_" + filename_);
			ent.setMethod(ZipOutputStream.DEFLATED);
			zstm.putNextEntry(ent);
			writeLocalVariables(writer);
			// Closing the writer first pushes out the last buffered variable lines.
			writer.close();
			zstm.close();
			fstm.close();
		} catch (IOException e) {
			return null;
		}
		return "Local variable file found in " + zipName;
	}
}
