/*
 * Creates documents for the file buffer framework: each one is a MathematicaDocument already
 * partitioned by a FastPartitioner. The partitioner is driven by the Mathematica partition
 * scanner, and its content types are default, comment and string.
 */
package com.fenvetra.eclipse.MEET.editors;

import org.eclipse.core.filebuffers.IDocumentFactory;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;

public class MDocumentFactory implements IDocumentFactory
{
    public IDocument createDocument()
    {
        MathematicaDocument document = new MathematicaDocument();
        IDocumentPartitioner partitioner = 
            new FastPartitioner(new MathematicaPartitionScanner(MathematicaConfiguration.colorManager),
                    			new String[] {
											 "__dftl_partition_content_type",
                    				 		 "__mathematica_comment",
                    				  		 "__mathematica_string" });
        // The partitioner is connected to the document first so it can compute and track
        // partitions before it is installed as the document's partitioner.
        partitioner.connect(document);
        document.setDocumentPartitioner(partitioner);
        return document;
    }

}
