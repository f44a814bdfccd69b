package com.fenvetra.eclipse.MEET.projectmodel;

import com.fenvetra.eclipse.MEET.MEETPlugin;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.Expression;
import com.fenvetra.eclipse.MEET.editors.sourcemodel.MathematicaSourceModel;
import com.fenvetra.eclipse.MEET.preferences.ExtraPreferencesPage;
import com.fenvetra.eclipse.MEET.utilities.StringSourceBufferImpl;
import com.fenvetra.eclipse.MEET.utilities.Utils;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.osgi.framework.Bundle;

/**
 * @brief A class to figure out what project model to use for any given resource
 * 
 */
public class MathematicaProjectModelManager {
    private static Map fProjects = new HashMap();
    private static Set fWorkingSetProjects = Collections.EMPTY_SET;
    private static Map fCurrentReferencedProjectsCache = Collections.EMPTY_MAP; 

    /**
     * @param path project or source file path
     * @return MathematicaProjectModel for the given path 
     */
    public static MathematicaProjectModel getProjectFromPath(IPath path) {
        // We take any part of a path
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        if (path != null) {
            // Segments are tried in order and the first one naming an existing project wins, so a
            // leading project segment takes precedence.
            String[] segments = path.segments();
            for(int i=0; i < segments.length; i++) {
                IProject proj = root.getProject(segments[i]);
                if(proj != null && proj.exists()) {
                    return getProjectForIProject(proj);
                }
            }
        }
        // Paths outside any project get a fresh default model each time; it is not cached.
        return new EmptyDefaultInstallationMathematicaProjectModel();
    }
    
    public static Set getAvailableReferencedAndReferencingProjects(IProject tmpProject) {
        Set retValue = new HashSet();
        if (tmpProject != null) {
            try {
                // Add open projects; We have to do this because some project could
                // refer to projects not open and then lookups will be slow. Also wrt
                // caching we don't want to have to worry about a reference changing
                // because we opened and closed a project.
                addOpenExistingProjects(retValue, tmpProject.getReferencedProjects());
                addOpenExistingProjects(retValue, tmpProject.getReferencingProjects());
            } catch (CoreException e) {
                // Failures are logged at info level and give whatever was collected before the
                // error.
                MEETPlugin.log(IStatus.INFO, e.getMessage(), e);
            }
        }
        return retValue;
    }

    private static void addOpenExistingProjects(Set retValue,
            IProject[] referencedProjects) {
        // Only projects that exist and are open are kept, so closed references never enter the
        // working set or caches.
        for (int i = 0; i < referencedProjects.length; i++) {
            IProject currProject = referencedProjects[i];
            if (currProject.exists() && currProject.isOpen()) {
                retValue.add(currProject);
            }
        }
    }    
    
    public static Set getAvailableReferencedProjectsCached(IProject tmpProject) {
        Set cached = (Set)fCurrentReferencedProjectsCache.get(tmpProject);
        // Unknown projects give the shared immutable empty set, so callers must not modify the
        // result.
        if(cached == null) {
            return Collections.EMPTY_SET;
        } else {
            return cached;
        }
    }
    
    public static Set getAvailableReferencedProjects(IProject tmpProject) {
        Set retValue = new HashSet();
        if (tmpProject != null) {
            try {
                // Add open projects; We have to do this because some project could
                // refer to projects not open and then lookups will be slow. Also wrt
                // caching we don't want to have to worry about a reference changing
                // because we opened and closed a project.
                addOpenExistingProjects(retValue, tmpProject.getReferencedProjects());
            } catch (CoreException e) {
                MEETPlugin.log(IStatus.INFO, e.getMessage(), e);
            }
        }
        return retValue;
    }

    /**
     * @param proj the iproject for which model is asked
     * @return the project model
     */
    public static MathematicaProjectModel getProjectForIProject(IProject proj) {
        if(proj != null) {
            // Create models for the project and the projects it is linked with
            if(fProjects.get(proj) == null) {
                addNewProject(fProjects, proj);
                Set refs = getAvailableReferencedAndReferencingProjects(proj);
                for (Iterator iterator = refs.iterator(); iterator.hasNext();) {
                    IProject currProject = (IProject) iterator.next();
                    addNewProject(fProjects, currProject);
                }
            }
        }
        // A null project never gets an entry, so this returns null for it, while a project seen
        // before returns its existing model without re-reading the preferences.
        if(fProjects.containsKey(proj)) {
            MathematicaProjectModel retVal = (MathematicaProjectModel)fProjects.get(proj);
            // The first request seeds the working set; later requests inside the same set reuse it
            // with no recomputation.
            if(fWorkingSetProjects.isEmpty()) {
                Set newWorkingSet = createWorkingSet(proj);
                // Replacing the working set also rebuilds the referenced-projects cache, so
                // getAvailableReferencedProjectsCached only answers for projects reachable from
                // the last requested project; any other project gets an empty set.
                fWorkingSetProjects = newWorkingSet;
                fCurrentReferencedProjectsCache = createProjectReferenceCache(newWorkingSet);
            } else if(!fWorkingSetProjects.contains(proj)) {
                // Uncache all projects, 
                // The idea is that requests are going to be consequtive
                // on a large scale
                for (Iterator iterator = fWorkingSetProjects.iterator(); iterator
                        .hasNext();) {
                    IProject currProject = (IProject) iterator.next();
                    MathematicaProjectModel currProjectModel = (MathematicaProjectModel)fProjects.get(currProject);
                    if(currProjectModel != null) {
                        currProjectModel.flushCaches();
                    }
                }
                // Caches of every model in the old set are flushed before switching, so only one
                // connected group of projects holds cached data at a time.
                Set newWorkingSet = createWorkingSet(proj);
                fWorkingSetProjects = newWorkingSet;
                fCurrentReferencedProjectsCache = createProjectReferenceCache(newWorkingSet);
            }
            
            return retVal;
        } else {
            return null;
        }
    }
    
    private static Map createProjectReferenceCache(Set workingSet) {
        Map retValue = new HashMap();
        for (Iterator iterator = workingSet.iterator(); iterator.hasNext();) {
            IProject currProject = (IProject)iterator.next();
            retValue.put(currProject, getAvailableReferencedProjects(currProject));
        }
        return retValue;
    }

    private static Set createWorkingSet(IProject proj) {
        // We are gonna do a simple DFS to get all the reachable
        // projects :)
        Set marked = new HashSet();
        // The start project is marked up front so it is never pushed again, even when a neighbour
        // references it back.
        marked.add(proj);
        Stack toDo = new Stack();
        toDo.add(proj);
        while(!toDo.empty()) {
            IProject currProject = (IProject)toDo.pop();
            // References are followed both ways, so the working set is the whole connected
            // component of open projects, not just what this project depends on.
            Set neighbors = getAvailableReferencedAndReferencingProjects(currProject);
            for (Iterator iterator = neighbors.iterator(); iterator.hasNext();) {
                IProject currToMark = (IProject) iterator.next();
                if(!marked.contains(currToMark)) {
                    toDo.push(currToMark);
                }
            }
            // Neighbours are marked after pushing, so a project reachable from two places is
            // pushed only if it was unmarked when first seen; the set holds each reachable project
            // once.
            marked.addAll(neighbors);
        }
        
        return marked;
    }

    /**
     * Used when we can close a project
     */
    public static List getOpenProjects() {
        List openProjects = new ArrayList();
        // This is a copy, so callers can change it without touching the model map.
        openProjects.addAll(fProjects.keySet());
        return openProjects;
    }

    private static void addNewProject(Map projectsMap, IProject proj) {
        boolean projectReferences = ExtraPreferencesPage.useProjectReferences(MEETPlugin.getDefault()
                .getPreferenceStore()); 
        MathematicaProjectModel model = new DefaultMathematicaProjectModel(proj, projectReferences);
        synchronized (fProjects) {
            // The model is replaced if the project was already present, which happens when a
            // referenced project is added again from another project's request.
            fProjects.put(proj, model);
        }
        // Need to clear the project model from the cache if a project is closed
        proj.getWorkspace().addResourceChangeListener(new IResourceChangeListener() {

            public void resourceChanged(IResourceChangeEvent event) {
                // The listener keeps one model per project until it closes; a later request after
                // the close builds a fresh model. A listener is registered for every model
                // created, including re-created ones.
                if(event.getType() == IResourceChangeEvent.PRE_CLOSE &&
                        fProjects.get(event.getResource()) != null) {
                    synchronized (fProjects) {
                        fProjects.remove(event.getResource());
                    }
                }
            }
            
        }
        );
    }
    
    public static String getMetadataCacheLocation() {
        IPath indexDir = Platform.getStateLocation(MEETPlugin.getDefault()
                .getBundle());
        // The trailing slash is part of the appended segment; toOSString gives the platform
        // separator form.
        indexDir = indexDir.append("StaticSourceMetadataCache/");
        return indexDir.toOSString();
    }
    
    public static String getMetadataLocation() {
        IPath indexDir = Platform.getStateLocation(MEETPlugin.getDefault()
                .getBundle());
        return indexDir.toOSString();
    }


    /**
     * Parses the m file and fills up the template map
     * 
     * @param systemTemplates the template map to fill
     * @param systemAttributes maps symbol names to their attributes
     */
    static void addSourceModelToTemplates(
                Map systemTemplates, 
                MathematicaSourceModel templateFileModel, 
                Map systemAttributes
        ) {
        if (templateFileModel == null) {
            return;
        } else {
            List rootExpressions = templateFileModel.getAllRootExpressions();
            // The file must hold exactly one top-level expression; anything else leaves the
            // templates unchanged.
            if (rootExpressions.size() != 1) {
                return;
            } else {
                Expression e = (Expression) rootExpressions.get(0);  
                if(e.listQ()) {
                    // This is a list of (context,list_of_functions)
                    MNormal top = (MNormal)e.getRootNode();
                    // Parts are 1-based, matching Mathematica indexing; part 0 would be the head.
                    for(int i=1;i<=top.length(); i++) {
                        MExpr elem = top.part(i);
                        // Only pairs of the form {context, {symbols...}} are used; any other
                        // element is skipped silently.
                        if(elem.head().sameQ(MExpr.LISTexpr) && elem.length() == 2) {
                            MExpr context = elem.part(1);
                            MExpr symList = elem.part(2);
                            if(symList.head().sameQ(MExpr.LISTexpr)) {
                                for(int j=1; j<= symList.length(); j++) {
                                    addToTemplates(systemTemplates, context, symList.part(j), systemAttributes);
                                }
                            }                            
                        }
                    }
                }
            }
        }
    }
    /**
     * Sets up the attributes for the hashmap
     * 
     * @param e <br>
     *            {func,{{rules},{syntax},{symbolLink}}}
     * @param systemAttributes a hashmap which holds the attributes
     */
    static void addToTemplates(Map systemTemplates, MExpr context, MExpr e, Map systemAttributes) {
        if (e.head().equals(MExpr.LISTexpr) && e.length() >= 2) {
            // Test for package like symbols, Note: Package like symbols
            // come from prefs. This essentially means the user doesnt
            // want to see the errors in System` package.
            if(fOnlySystem && !symContext.sameQ(context)) {
                return;
            }
            
            MNormal eNode = (MNormal)e;
            MExpr sym = eNode.part(1);
            MExpr body = eNode.part(2);
            MExpr optionSymbols = null;
            // The third element, the option symbols, is optional; with only two elements it stays
            // null.
            if(eNode.length() > 2) {
                optionSymbols = eNode.part(3);
            }
            // The iterator spec is not used yet
            FunctionTemplateManager.IteratorSpec functionIteratorSpec = null;
            if (!(sym instanceof MString)) {
                return;
            } else {
                if(body instanceof MNormal && body.head().sameQ(MExpr.LISTexpr)) {
                    // XXX Assume for everyone else it is more or less OK, that is
                    // a fatal assumption but hey, in most cases it should be OK
                    // Anyhow if you do mess the file up, the editor will not work. Period.
                    
                    String key = ((MString) sym).toJavaString();
                    synchronized (systemTemplates) {
                        // First entry for a name wins; later duplicates are ignored.
                        if (systemTemplates.get(key) != null) {
                            return;
                        }                            
                    }
                    MExpr attrs = (MExpr) systemAttributes.get(key);
                    FunctionTemplateManager.SystemFunctionTemplate template = new FunctionTemplateManager.SystemFunctionTemplate((MNormal)body,
                            optionSymbols, attrs, functionIteratorSpec);
                    synchronized(systemTemplates) {
                        systemTemplates.put(key, template);
                    }
                }
                else { // Invalid symbol
                    return;
                }
            }
        }
    }

    private static Map readSystemAttributes(MathematicaSourceModel systemAttributesModel) {
        Map systemAttributes = new HashMap();
        
        List allRootExpressions = systemAttributesModel.getAllRootExpressions();
        if(allRootExpressions.size() > 0) {
            Expression rootList = (Expression)allRootExpressions.get(0);
            if(rootList.listQ()) {
                // This is a list alternating between symbolname, attributes
                for (int i = 1; i <= rootList.length(); i++) {
                    // Symbol names are trimmed so they match the keys used for templates.
                    String key = rootList.part(i).toString().trim();
                    i++;
                    Expression attrs = rootList.part(i);
                    systemAttributes.put(key, attrs.getRootNode());                    
                }
                return systemAttributes;
            } else {
                return systemAttributes;
            }
        } else {
            return systemAttributes;
        }        
    }

    /**
     * @return Returns the system templates.
     */
    public static Map getSystemTemplates() {
        // Lazy loading of the templates
        if (!fTemplatesLoaded) {
            initializeTemplates();
        }
        return fSystemTemplates;
    }
    
    private static boolean fTemplatesLoaded = false;
    private static MString symContext = new MString("System`");
    private static boolean fOnlySystem = false;
    
    
    private static Map fSystemTemplates;
    public static Map<String, String[]> fOptionNamesToValues;
    
    private static void initializeTemplates() {
        IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore();
        fOnlySystem = meetPrefs.getBoolean("com.fenvetra.eclipse.only.system.errors");
        boolean loadOptionValues =  meetPrefs.getBoolean("editor.autocomplete.showOptions.optionValues");
        
        // Delegate reading to reasonable parse functions, like read system attributes
        // then read in and set templates. For extra stuff, like context attributes, 
        // do something more inventive.
        
        Map systemTemplates = new HashMap();

        try {
            InputStream systemAttributesFileInpuStream = getFileFromPlugin("TextResources/SystemAttributesInformation.m");
            String attributesFileContent = Utils.getInputStreamAsString(systemAttributesFileInpuStream);
            MathematicaSourceModel systemAttributesModel = new MathematicaSourceModel(
                    new StringSourceBufferImpl(attributesFileContent), false);
            Map systemAttributes = readSystemAttributes(systemAttributesModel);
            InputStream usageFileStream = getFileFromMathematicaInstallationAsInputStream(getSystemFilesDirectory(), "Kernel/TextResources/English/FunctionInformation.m");
            // Falls back to the copy bundled with the plugin when the installation lacks the file.
            if(usageFileStream == null) { // Use a copy from plugin
                usageFileStream = getFileFromPlugin("TextResources/FunctionInformation.m");
            }
            
            InputStream patchedUsageFileStream = null; 
            // ============================ Load a patched version from the plugin
            patchedUsageFileStream = getFileFromPlugin("TextResources/PatchedFunctionInformation.m");
                    
            if (usageFileStream != null) {
                // Read the usage messages
                String sourceFileContent = Utils.getInputStreamAsString(usageFileStream);
                MathematicaSourceModel templateModel = new MathematicaSourceModel(
                    new StringSourceBufferImpl(sourceFileContent), false);
                
                MathematicaSourceModel patchedModel = null;
                if(patchedUsageFileStream != null) {
                    String patchedSourceFileContent = Utils.getInputStreamAsString(patchedUsageFileStream);
                    patchedModel = new MathematicaSourceModel(
                        new StringSourceBufferImpl(patchedSourceFileContent), false);
                }
                
                // Fill the templates, patched entries first
                addSourceModelToTemplates(systemTemplates, patchedModel, systemAttributes);
                addSourceModelToTemplates(systemTemplates, templateModel, systemAttributes);
            }
            
            // File with the frequency statistics
            // Read in the frequencies so we can us them
            try {
                InputStream symbolFrequencyFile = getFileFromPlugin("TextResources/all_top_level.m");
                if(symbolFrequencyFile != null) {
                    String symbolFileContent = Utils.getInputStreamAsString(symbolFrequencyFile);
                    MathematicaSourceModel symbolFrequencyRaw = new MathematicaSourceModel(
                        new StringSourceBufferImpl(symbolFileContent), false);
                    setSystemTemplateWeights(systemTemplates, symbolFrequencyRaw);
                }
            } catch(Exception ex) {
                MEETPlugin.log(ex);
            }
            
            // User preference "Parse and Autocomplete option values"
            if(loadOptionValues) {
            	try {
            		InputStream commonOptionsStream = getFileFromMathematicaInstallationAsInputStream(getSystemFilesDirectory(), "FrontEnd/SystemResources/FunctionalFrequency/OptionValues/CommonOptions.m");
            		if(commonOptionsStream != null) {
                    String optionsFileContent = Utils.getInputStreamAsString(commonOptionsStream);
                    MathematicaSourceModel optionsModel = new MathematicaSourceModel(
                        new StringSourceBufferImpl(optionsFileContent), false);
                    Map optionNameToValues = parseOptionValues(optionsModel);
                    // Left unchanged when option values are turned off or the file is absent.
                    fOptionNamesToValues = optionNameToValues;  
                }
            	} catch(Exception ex) {
            		MEETPlugin.log(ex);
            	}
            }
            
            // Only set after the main files parse, so an IOException leaves it false and the next
            // call to getSystemTemplates tries again.
            fTemplatesLoaded = true;
        } catch (IOException e) {
            MEETPlugin.log(IStatus.WARNING, e.getMessage(), e);
        } finally {
            // Runs even on failure, so callers always get a map, possibly partial or empty, never
            // a stale null after loading.
            fSystemTemplates = systemTemplates;
        }
    }

    private static Map parseOptionValues(MathematicaSourceModel optionsModel) {
        Map retValue = new HashMap();
        List root = optionsModel.getAllRootExpressions();
        if(root.size() > 0) {
            Expression rules = (Expression)root.get(0);
            for(int i = 1; i <= rules.length(); i++) {
                Expression currRule = rules.part(i);
                String symbolName = currRule.part(1).toString();
                Expression list = currRule.part(2);
                if(list.length() > 0) {
                    // We have at least one option value to care about :)
                    List<String> currValues= new ArrayList<String>(); 
                    // j runs from 0 but reads part j+1, covering parts 1 to length.
                    for(int j=0; j < list.length(); j++) {
                        Expression currRHS = list.part(j+1);
                        String currStringValue = currRHS.toJavaString();
                        if(currStringValue != null) {
                            currValues.add(currStringValue);
                        } else {
                            // Non-string values with more than one part fall back to their first
                            // part, if that is a string.
                            if(currRHS.length() > 1) {
                                currStringValue = currRHS.part(1).toJavaString();
                                if(currStringValue != null) {
                                    currValues.add(currStringValue);
                                }
                            }
                        }
                    }
                    
                    // Symbols with no usable string value get no entry.
                    if(currValues.size() > 0) {
                        retValue.put(symbolName, currValues.toArray(new String[currValues.size()]));
                    }
                }
            }
            return retValue;
        } else {
            return retValue;
        }
    }

    private static void setSystemTemplateWeights(Map systemTemplates, MathematicaSourceModel symbolFrequencyRaw) {
        // So task is simple
        // system templates are all standard templates...
        // we want weights set for them when we read what symbol is in position o
        // and so on, the reason it is not done in the regular way, is because
        // symbolFrequencyRaw has the symbol names in a list and seems heavy and
        // overkill to put them all in a map 
        List root = symbolFrequencyRaw.getAllRootExpressions();
        if(root.size() > 0) {
            Expression symbols = (Expression)root.get(0);
            // Priority is the position in the list, so the first symbol gets 1; symbols without a
            // template are skipped.
            for(int i=1; i <= symbols.length(); i++) {
                Expression currSymbol = symbols.part(i);
                // These should and MUST be strings
                String symbolName = currSymbol.toJavaString();
                FunctionTemplateManager.BaseFunctionTemplate template = (FunctionTemplateManager.BaseFunctionTemplate)systemTemplates.get(symbolName);
                if(template != null) {
                    template.setPriority(i);
                }
            }
        } else {
            return;
        }
    }

    public static FunctionTemplateManager createFunctionTemplateManager(
            MathematicaProjectModel projectModel, IProject project, LuceneMetadataExtractor projectMetadata) {
        return new FunctionTemplateManager(projectMetadata);
    }
    
    /**
     * This function returns the file as a stream from the mathematica installation
     * and only looks in the file relative to the Mathematica installation directory
     * and doesn't peek into the jars
     */
    public static InputStream getFileFromMathematicaInstallationAsInputStream(
            String mathematicaInstallationDir, String filename) {
      String path = mathematicaInstallationDir;
      File tempFile = new File(path);
      // A file path, such as an executable, is accepted and resolved against its parent directory.
      if (tempFile.isFile())
        tempFile = tempFile.getParentFile();
      File loadFile = new File(tempFile, filename);
      if (loadFile.exists()) {
        try {
          return new FileInputStream(loadFile);
        } catch (FileNotFoundException e) {
          MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
          return null;
        }
      }
      return null;
    }
    
    public static InputStream getFileFromPlugin(String filename) {   
        try {
            IPath relative = new Path(filename);
            Bundle bundle = MEETPlugin.getDefault().getBundle();
            // find returns null for a missing resource, so openStream would then throw a
            // NullPointerException, which is not caught here.
            InputStream stream = FileLocator.find(bundle, relative, null).openStream();
            return stream;
        } catch(IOException e) {
           MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
           return null;
        }
    }

    public static String getMathematicainstallationDirectory() {
        return MEETPlugin.getDefault().getMathematicaInstallDirectory();
    }

    public static String getSystemFilesDirectory() {
        return MEETPlugin.getDefault().getSystemFilesDirectory();
    }
    
    /**
     * Gives all the projects with the Mathematica nature, which could be opened
     * with eclipse
     */
    public static List getAllOpenProjectsWithMathematicaNature() {
        List openProjects = new ArrayList();
        IProject[] allProjects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        for (int i = 0; i < allProjects.length; i++) {
            IProject project = allProjects[i];
            if(project.exists() && project.isOpen() && MEETPlugin.hasMathematicaNature(project)) {
                openProjects.add(project);
            }
        }        
        return openProjects;
    }
    
    // Maps the system files directory we get it from
    // To the cache we constructed for it
    private static Map fStaticUsageDataCache = Collections.synchronizedMap(new HashMap());

    public static Map parseStaticUsageInfo(String SystemFilesDirectory) {
        Map returnValue = Collections.EMPTY_MAP;
        // Results are cached per directory string, including an empty table when Usage.m was
        // missing, so setting the path later needs a different string to trigger a reread.
        if(fStaticUsageDataCache.containsKey(SystemFilesDirectory)) {
            returnValue = (Map)fStaticUsageDataCache.get(SystemFilesDirectory);
        } else {
            InputStream usageFileStream = getFileFromMathematicaInstallationAsInputStream(SystemFilesDirectory, "Kernel/TextResources/English/Usage.m");
          
          // read the text
          Map table = new HashMap();
          if (usageFileStream != null) {
            BufferedReader buf = new BufferedReader(new InputStreamReader(usageFileStream));
            String tempLine = null;
            try {
              while ((tempLine = buf.readLine()) != null) {
                  addAboutSymbol(table, tempLine);
              }
            } catch (IOException e) {
              MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
              // A read error returns empty without caching, so the next call reads again.
              return Collections.EMPTY_MAP;
            } finally {
              try {
                buf.close();
              } catch (IOException e) {
                MEETPlugin.log(IStatus.ERROR, e.getMessage(), e);
              }
            }
          } else {
            MEETPlugin
                .log(
                    IStatus.WARNING,
                    "Usage.m file was not found. Set the Wolfram Engine installation path in the Preferences.",
                    null);
          }
          
          returnValue = table;
          fStaticUsageDataCache.put(SystemFilesDirectory, table);
        }
      
        return returnValue;
    }
    /**
     * Add each symbol's information to the Map
     * @param map, the storage place for information
     * @param tempLine, the string read from usage file
     */
    public static void addAboutSymbol(Map map, String tempLine) {
      String symbol = null;
      int tempIndex = 0;
      // A line needs "::" after at least one character to name a symbol; a leading "::" is
      // ignored.
      if ((tempIndex = tempLine.indexOf("::")) > 0) {
        symbol = tempLine.substring(0, tempIndex);
      }
      String description = null;
      int firstQuoteIndex = 0, lastQuoteIndex = 0;
      // The description is everything between the first and last quote: for a::usage = "f[x] does
      // \"y\"" it keeps f[x] does \"y\" with escapes intact. With a single quote both indices
      // match and the description is empty.
      if (((firstQuoteIndex = tempLine.indexOf("\"")) > 0)
          && ((lastQuoteIndex = tempLine.lastIndexOf("\"")) > 0)) {
        description = tempLine.substring(firstQuoteIndex + 1, Math.max(firstQuoteIndex + 1, lastQuoteIndex));
      }
      // Lines lacking either part, such as blank lines, add nothing; a repeated symbol keeps its
      // last description.
      if (symbol != null && description != null) {
        map.put(symbol.trim(), description);
      }
    }
}
