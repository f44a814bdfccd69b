/*
 * Exposes one input's parsed source model, its package, and an opaque handle naming the input,
 * such as a file.
 */
package com.fenvetra.eclipse.MEET.editors.sourcemodel.metadataextraction;

import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Package;

public interface InputSource{
	MathematicaSourceModel getMathematiceSourceModel();
	
	Package getPackage();

	Object getInputFileHandle();
}
