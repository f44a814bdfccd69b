/*
 * Supplies Eclipse content-assist template proposals for Mathematica source, taking every template
 * from the plugin's template store and resolving template variables through nested resolver
 * classes. getContextType looks up one registered context type and attaches resolvers for random
 * test strings and compact dates. It adds filename resolvers when the document's file name is
 * known, and one resolver per option name in the project model's option map. addTemplateProposals
 * runs the inherited proposal computation and places the proposals matching the typed prefix at
 * the front of a caller's list. The file name comes from the constructor or setDocumentFileName
 * and must be set before getContextType runs for filename variables to exist.
 */
package com.fenvetra.eclipse.MEET.editors.templates;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.projectmodel.MathematicaProjectModelManager;
import com.fenvetra.eclipse.MEET.ui.ImageCache;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.templates.SimpleTemplateVariableResolver;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateCompletionProcessor;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateVariableResolver;
import org.eclipse.swt.graphics.Image;

public class MathematicaTemplateCompletion extends TemplateCompletionProcessor{
/**
 * Null when the no-argument constructor is used; getImage then returns null.
 */
ImageCache imageCache_;

	private String fileName_;
	private IProject fProject;    

    /**
     * Context variable that the filename resolvers read when they were built without a file name.
     */
    public static final String CONTEXT_VARIABLE_FILENAME_WITH_EXTENSION = "filename_with_extension";

    public MathematicaTemplateCompletion(){
	}
	
    public MathematicaTemplateCompletion(ImageCache imageCache, String fileName){
		imageCache_=imageCache;
		fileName_ = fileName;
	}

	/**
	 * The context type id is ignored, so every template in the plugin's store is offered.
	 */
	protected Template[] getTemplates(String contextTypeId) {
		return MEETPlugin.getDefault().getTemplateStore().getTemplates();
	}
	
	protected TemplateContextType getContextType(ITextViewer viewer, IRegion region) {
        TemplateContextType contextType = MEETPlugin.getDefault().getContextTypeRegistry().getContextType("com.fenvetra.eclipse.MEET.templates.mathematica");
        contextType.addResolver(new TestRandomStringResolver());
        contextType.addResolver(new TightFormattedDateResolver());
        contextType.addResolver(new TightFormattedTimeAndDateResolver());
        
        // Filename variables are registered only if a file name is known at this call.
        if(fileName_ != null) {
        	contextType.addResolver(new FilenameResolver(fileName_));
        	contextType.addResolver(new FilenameWithoutExtensionResolver(fileName_));
        }
        
        // Get a resolver for all the options defined in the MM.project model
        if (MathematicaProjectModelManager.fOptionNamesToValues != null ) {
			Set keySet = MathematicaProjectModelManager.fOptionNamesToValues.keySet();
			// Each option name becomes a variable opt_rhs_<name>. For example, an option PlotRange
			// gives opt_rhs_PlotRange, whose choices are that option's stored values.
			for( Iterator iterator = keySet.iterator(); iterator.hasNext(); ) {
				Object optionName = iterator.next();
				TemplateVariableResolver optVarResolver = new OptVarResolver( optionName.toString() );
				contextType.addResolver( optVarResolver);
				
			}
			return contextType;
        }
        
        return contextType;
	}

	public static class OptVarResolver extends TemplateVariableResolver {
		
		String fOptionName;
		public OptVarResolver(String opt) {
			super("opt_rhs_"+opt, "Option values for " + opt);
			fOptionName = opt;
		}
		@Override
		protected String[] resolveAll(TemplateContext context) {
			try {
				if( MathematicaProjectModelManager.fOptionNamesToValues != null ) {
					String[] retValue = MathematicaProjectModelManager.fOptionNamesToValues.get(fOptionName);
					// A non-empty array is returned as is; a missing entry or an empty array
					// yields a single empty choice.
					if (retValue != null && retValue.length != 0) return retValue;
					return new String[]{""};
				}
			}
			catch (Exception ex) {
				MEETPlugin.log(ex);
			}
			// Reached when the option map is null or a lookup threw.
			return new String[]{""};
			
		}
		
	}
	
	public static class TestRandomStringResolver extends SimpleTemplateVariableResolver {
		public TestRandomStringResolver() {
			super("test_rand_string", "Inserts a random string of characters.");
		}
		protected String resolve(TemplateContext context) {
			// Yields six characters that alternate between an uppercase letter and a digit. Even
			// positions map a byte b to 'A' + |b| mod 26 and odd positions map it to '0' + |b| mod
			// 10, so bytes -5 and 13 give "F3". Math.abs works on the byte promoted to int, so
			// -128 becomes 128 and stays in range.
			Random rand = new Random();
			byte[] randBytes = new byte[6];
			rand.nextBytes(randBytes);
			for (int i = 0; i < randBytes.length; i++){
				if (i%2 == 0){
					randBytes[i] = (byte)(65+(java.lang.Math.abs(randBytes[i])%26));
				}
				else {
					randBytes[i] = (byte)(48+(java.lang.Math.abs(randBytes[i])%10));
				}
			}
			
			return new String(randBytes);
		}
	}
	
	public static class FilenameResolver extends SimpleTemplateVariableResolver {
		String filename_;
		public FilenameResolver(String filename) {
			super("filename", "Inserts the filename");
			filename_ = filename;
		}
		
		public FilenameResolver() {
			super("filename", "Inserts the filename");
		}

		/**
		 * Prefers the name given at construction and falls back to the context variable, which may
		 * be null.
		 */
		protected String resolve(TemplateContext context) {
			String filename = filename_;
			if (filename == null){
				filename = context.getVariable(CONTEXT_VARIABLE_FILENAME_WITH_EXTENSION);
			}
			return filename;
		}
	}

	public static class FilenameWithoutExtensionResolver extends SimpleTemplateVariableResolver {
		String filename_;
		public FilenameWithoutExtensionResolver(String filename) {
			super("filename_without_extension", "Inserts the filename without the extension");
			filename_ = filename;
		}
		
		public FilenameWithoutExtensionResolver() {
			super("filename_without_extension", "Inserts the filename without the extension");
		}

		protected String resolve(TemplateContext context) {
			String filename = filename_;
			if (filename == null){
				filename = context.getVariable(CONTEXT_VARIABLE_FILENAME_WITH_EXTENSION);
			}
			if (filename != null){
				int lastPeriod = filename.lastIndexOf('.');
				// Requiring the period to come after position 0 keeps names such as ".project"
				// whole. The last period is the one removed, so "a.b.m" becomes "a.b".
				if (lastPeriod > 0){
					return filename.substring(0, lastPeriod);
				}
			}
			return filename;
		}
	}

	public static class TightFormattedDateResolver extends SimpleTemplateVariableResolver {
		/**
		 * Produces eight digits: a four-digit year, then a two-digit month, then a two-digit day.
		 */
		DateFormat format = new SimpleDateFormat("yyyyMMdd");

		public TightFormattedDateResolver() {
			super("test_date_as_yyyyMMdd", "Inserts the date formatted as 'yyyyMMdd'");
		}
		protected String resolve(TemplateContext context) {
			Date d = Calendar.getInstance().getTime();
			return format.format(d);
		}
	}

	public static class TightFormattedTimeAndDateResolver extends SimpleTemplateVariableResolver {
		DateFormat format = new SimpleDateFormat("yyyymmddHHMMss");

		public TightFormattedTimeAndDateResolver() {
			super("test_time_and_date_as_yyyymmddHHMMss", "Inserts the date formatted as 'yyyymmddHHMMss'");
		}
		protected String resolve(TemplateContext context) {
			Date d = Calendar.getInstance().getTime();
			return format.format(d);
		}
	}

	
	/**
	 * Uses the cached template icon when an ImageCache was supplied.
	 */
	protected Image getImage(Template template) {
        if (imageCache_ != null)
            return imageCache_.get("icons/template_obj.gif");
        return null;
    }
	
    // Adds the templates matching the current prefix to the front of the
    // given proposal list
    public void addTemplateProposals(ITextViewer viewer, int documentOffset, List propList)
{
      // The prefix test is a case-sensitive startsWith on each proposal's display string.
      String prefix = extractPrefix(viewer, documentOffset);
      ICompletionProposal[] temp = computeCompletionProposals(viewer, documentOffset);
      // Matches go in at increasing positions, so they land at the front in their computed order.
      // For example, matches A and B ahead of an existing X give A, B, X.
      int insertAt = 0;
      for (int j = 0; j < temp.length; j++) {
        String p = temp[j].getDisplayString();
        if (p.startsWith(prefix)) {
            propList.add(insertAt++, temp[j]);
        }
      }
    }

    /**
     * Takes effect at the next getContextType call, where the filename resolvers are built.
     */
    public void setDocumentFileName(String filename) {
    	fileName_ = filename;
    }

    public void setProject(IProject inputProject) {
    	fProject = inputProject;
    }
}
