/*
 * Offers an "Add Attributes" quick assist when the caret is inside a function definition that the
 * project's function template manager knows. The factory takes the package name from the source
 * model's first package, or "" outside a package. It looks the function up by qualified name and
 * then chooses between two edits: inserting a fresh Attributes[name] = {...} before the
 * definition, or appending to the attribute list at the template's recorded definition offset.
 * Apply makes the edit through a ModelRewrite with a DocumentRewriteHandler and then enters linked
 * mode on a ProposalPosition that lists attribute literals to pick from.
 */
package com.fenvetra.eclipse.source.quickassists.attributes;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.MathematicaDocument;
import com.fenvetra.eclipse.MEET.editors.quickassist.IQuickAssistFactory;
import com.fenvetra.eclipse.MEET.editors.quickassist.QuickAssistCompletionProposal;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Package;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.Attributes;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.FunctionDefinition;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.languageelements.QualifiedSymbolName;
import com.fenvetra.eclipse.MEET.projectmodel.FunctionTemplateManager;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModel;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModelManager;
import com.fenvetra.eclipse.source.quickassists.DocumentRewriteHandler;
import com.fenvetra.mathematica.sourcemodel.rewrite.ModelRewrite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.link.LinkedModeModel;
import org.eclipse.jface.text.link.LinkedModeUI;
import org.eclipse.jface.text.link.LinkedPositionGroup;
import org.eclipse.jface.text.link.ProposalPosition;

public class AddAttributesToFunctionFactory implements IQuickAssistFactory {

	public List createProposalsIfApplicable(ITextViewer viewer, int offset, MathematicaDocument doc, IResource resource) {
		
		List retVal = new ArrayList();

		// The resource must be non-null, because its project is read unconditionally.
		MathematicaProjectModel projectModel = MathematicaProjectModelManager.getProjectForIProject(resource.getProject());

		MathematicaSourceModel sourceModel = doc.getSourceModel();

		String packageName = "";
		if(sourceModel.isPackage()) {
			List pkgs = sourceModel.getPackage();
			// Only the first package of the model is used to qualify the function name.
			Package pkg = (Package) pkgs.get(0);
			packageName = pkg.getPackageName();
		}
		
		Expression exprAtOffset = sourceModel.getRootExpressionForOffset(offset);

		// Only a root expression recognised as a function definition qualifies; anything else
		// returns the empty list.
		if(exprAtOffset != null && exprAtOffset.isA(FunctionDefinition.FUNCTION_PREDICATE)) {
			FunctionDefinition def = new FunctionDefinition(exprAtOffset);
			
			String name = def.getFunctionHeadName();
			
			FunctionTemplateManager.BaseFunctionTemplate template = projectModel.getFunctionTemplateManager().getTemplate(new QualifiedSymbolName(packageName, name));
			
			if(template != null) {
				List attributes = template.getAttributes();				
				
				int[] srcRange = exprAtOffset.getSourceRangeCorrect();
				// Without a known source range, no proposal is made.
				if (srcRange != null) {
				// With no attributes, the three-argument constructor leaves the
				// existing-attributes list null, which selects the new-definition branch at the
				// definition's start. Otherwise the template's attribute-definition offset is
				// passed so that apply can find the existing Attributes assignment there.
				if(attributes.size() < 1) {
					retVal.add(new AddAttributesToFunction(viewer, srcRange[0], doc, name));
				} else {
					retVal.add(new AddAttributesToFunction(viewer, template.getAttributeDefinitionOffset(), doc, name, attributes));
					}
				}
				
				return retVal;				
			} else {
				return retVal;
			}

		} else {
			return retVal;
		}

	}

	/**
	 * Quick assist that inserts a new Attributes definition for a function,
	 * or appends an entry to an existing one.
	 */
	class AddAttributesToFunction extends QuickAssistCompletionProposal {

		private MathematicaDocument fDoc;
		/**
		 * Offset used to locate the root expression in apply: the function definition in the new
		 * case, the existing Attributes assignment in the append case.
		 */
		private int fOffset;
		private String fFunctionName;
		/**
		 * Null selects inserting a new Attributes definition; non-null selects appending to the
		 * existing list.
		 */
		private List fExistingAttributes;

		public void apply(IDocument document) {
			
			MathematicaSourceModel sourceModel = fDoc.getSourceModel();

			ModelRewrite rewrite = ModelRewrite.create(sourceModel);
			rewrite.setRewriteHandler(new DocumentRewriteHandler());

			String defaultInsert = " ";

			Expression rootExpr = sourceModel.getRootExpressionForOffset(fOffset);
		
	
			if(fExistingAttributes == null) {
				int[] sourceRange = rootExpr.getSourceRange();
				// For f, the insertion is "\nAttributes[f] = { }\n\n" at the definition's start;
				// the prefix has 18 characters, so with the definition at 100 the choice position
				// is 118, just after "{".
				String prefix = "\nAttributes[" + fFunctionName + "] = {";
				int insertOffset = sourceRange[0];
				
				String suffix = "}\n\n";
				rewrite.insert(insertOffset, prefix + defaultInsert + suffix);
				ICompletionProposal[] proposals = new ICompletionProposal[Attributes.ATTRIBUTE_LITERALS.size()];
								
				for(int i = 0; i < proposals.length; i++) {
					// Each literal is inserted at that offset, replacing nothing.
					proposals[i] = new CompletionProposal((String)Attributes.ATTRIBUTE_LITERALS.get(i), insertOffset + prefix.length(), 0, 0);
				}
				
				// The offset refers to the text after the insertion, which rewrite(document)
				// applies next.
				ProposalPosition first = new ProposalPosition(document, insertOffset + prefix.length(), 0, proposals);
				
				rewrite.rewrite(document);
				
				try {
					LinkedModeModel linkedModel = new LinkedModeModel();
					LinkedPositionGroup lpg = new LinkedPositionGroup();
					lpg.addPosition(first);
					linkedModel.addGroup(lpg);
					linkedModel.tryInstall();
					LinkedModeUI linkedUI = new LinkedModeUI(linkedModel, this.getViewer());
					// CYCLE_NEVER stops the tab key from wrapping back to the first position.
					linkedUI.setCyclingMode(LinkedModeUI.CYCLE_NEVER);
					linkedUI.enter();
					return;
				} catch (BadLocationException e) {
					MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
				}
			} else {
				// The append branch acts only when the root is a Set whose first part has head
				// Attributes and which has a second part; otherwise apply changes nothing.
				Expression attrExpression = Expression.skipCompoundExpression(rootExpr);

				if("Set".equals(attrExpression.getHead())) {
					Expression attrDefinition = attrExpression.part(1);
					if("Attributes".equals(attrDefinition.getHead()) && attrExpression.length() > 1) {												
						try {
							Expression list = attrExpression.part(2);
							// Only a literal list value is extended.
							if(list.listQ()) {
								int listLength = list.length();
								// Parts are numbered from 1, so part(listLength) is the last
								// element.
								Expression lastElement = list.part(listLength);
								int[] srcRange = lastElement.getSourceRangeCorrect();
								if (srcRange != null) {
								// Inserting one past the last element's end puts ", " right after
								// it: in {Listable} it goes before the closing brace.
								int startOffset = srcRange[1] + 1;
								String insertedCommaText = ", ";							
								rewrite.insert(startOffset, insertedCommaText);							
	
								
								rewrite.rewrite(document);
								
								
								// offer only the attributes not yet present in the list
								List restAttributes = new ArrayList();
								// Literals already in the list are removed by their string form,
								// so {Listable} leaves every literal except "Listable" as a
								// choice.
								restAttributes.addAll(Attributes.ATTRIBUTE_LITERALS);
								
								for(int i = 1; i <= list.length(); i++) {
									Expression currAttribute = list.part(i);
									if(restAttributes.contains(currAttribute.toString())) {
										restAttributes.remove(currAttribute.toString());
									}
								}
								
								
								ICompletionProposal[] proposals = new ICompletionProposal[restAttributes.size()];
												
								for(int i = 0; i < proposals.length; i++) {
									proposals[i] = new CompletionProposal(restAttributes.get(i).toString(), startOffset + insertedCommaText.length(), 0, 0);
								}
								
								// The choice position sits just after the inserted comma and
								// space.
								ProposalPosition first = new ProposalPosition(document, startOffset + insertedCommaText.length(), 0, proposals);
								
								
								LinkedModeModel linkedModel = new LinkedModeModel();
								LinkedPositionGroup lpg = new LinkedPositionGroup();
								lpg.addPosition(first);
								linkedModel.addGroup(lpg);
								linkedModel.tryInstall();
								LinkedModeUI linkedUI = new LinkedModeUI(linkedModel, this.getViewer());
								linkedUI.setCyclingMode(LinkedModeUI.CYCLE_NEVER);
								linkedUI.enter();
								return;
								}
							}
						} catch (BadLocationException e) {
							MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
						}						
					}
				}
			}			
		}
		
		/**
		 * Constructor for the append case; the offset must point at the existing Attributes
		 * assignment.
		 */
		public AddAttributesToFunction(ITextViewer viewer, int attributeDefinitionOffset, MathematicaDocument doc, String name, List attributes) {
			this(viewer, attributeDefinitionOffset, doc, name);
			fExistingAttributes = attributes;
		}
		
		/**
		 * Constructor for the new-definition case; the existing-attributes list stays null.
		 */
		public AddAttributesToFunction(ITextViewer viewer, int offset, MathematicaDocument doc, String name) {
			super(viewer, "Add Attributes");
			fDoc = doc; 
			fOffset = offset;
			fFunctionName = name;
		}
		
	}

}
