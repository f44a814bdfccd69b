/*
 * Document provider that builds MathematicaDocument instances and attaches a comment/string
 * partitioner to the documents it creates. For a RemoteFileEditorInput with a local filename, it
 * reads that file from disk. Without a filename, it returns an empty document with no partitioner.
 * Any other input goes through the standard file provider. Read failures become CoreExceptions
 * carrying an error status, and one shared instance is handed out by the static accessor.
 */
package com.fenvetra.eclipse.MEET.editors;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.ui.editors.text.FileDocumentProvider;

public class RemoteMDocumentProvider extends FileDocumentProvider {

	private static RemoteMDocumentProvider fDocumentProvider;

	private RemoteMDocumentProvider() {
		// singleton
	}
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static RemoteMDocumentProvider getMathematicaDocumentProvider()
	{
		if(fDocumentProvider == null)
		{
			fDocumentProvider = new RemoteMDocumentProvider();
		}
		return fDocumentProvider;
	}
	
	protected IDocument createDocument(Object element) throws CoreException {
		IDocument document = null;
		
		if (element instanceof RemoteFileEditorInput) {
			String filename = ((RemoteFileEditorInput)element).getFilename();
			// This branch returns early, so the partitioner setup below is skipped for it.
			if (filename == null) {
				// return a new empty document, without partitioner
				return new MathematicaDocument();
			} else {
				// try-with-resources closes the reader on both success and failure; FileReader
				// decodes with the platform default charset.
				try (FileReader reader = new FileReader(filename)) {
					StringBuffer buff = new StringBuffer();
					char[] charbuff = new char[1024];
					int len;
					// read returns -1 at end of file, and each pass appends only the len
					// characters actually read; for example, a 2500-character file arrives as
					// 1024, 1024 and 452.
					while ((len =reader.read(charbuff, 0, 1024)) != -1)
					{
						buff.append(charbuff, 0, len);
					}
					document = new MathematicaDocument(buff.toString());
				} catch (FileNotFoundException e) {
					String txt = "File cannot be opened.";
					IStatus status =
						new Status(IStatus.ERROR, "com.fenvetra.eclipse.MEET", IStatus.ERROR, txt, e);
					throw new CoreException(status);
				
				} catch (IOException e) {
					String txt = "File cannot be read.";
					IStatus status =
						new Status(IStatus.ERROR, "com.fenvetra.eclipse.MEET", IStatus.ERROR, txt, e);
					throw new CoreException(status);
				}
			}
		} else {
			document = super.createDocument(element);
		}
		if (document != null) {
			// The array lists the partition content types this partitioner reports: default
			// content, comments and strings.
			IDocumentPartitioner partitioner =
				new FastPartitioner(
					new MathematicaPartitionScanner(MathematicaConfiguration.colorManager),
					new String[] {
						"__dftl_partition_content_type",
						"__mathematica_comment",
						"__mathematica_string" });
			partitioner.connect(document);
			document.setDocumentPartitioner(partitioner);
		}
		return document;
	}
	
	protected IDocument createEmptyDocument() {
		return new MathematicaDocument();
	}

	protected void doSaveDocument(IProgressMonitor monitor, Object element, IDocument doc, boolean overwrite)
		throws CoreException {
		// Saving is left entirely to FileDocumentProvider, for remote inputs as well.
		super.doSaveDocument(monitor, element, doc, overwrite);
	}

}
