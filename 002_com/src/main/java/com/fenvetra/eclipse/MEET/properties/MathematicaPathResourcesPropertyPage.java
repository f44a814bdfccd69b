/*
 * Tabbed property page for a project that gathers six sub-pages: Source, Java, GUI, Index
 * Excludes, Palettes and Stylesheets. Each sub-page receives this page as its owner and reads its
 * initial folders through the getters here. All the getters share one MathematicaResources object,
 * which the manager fetches on first use and which is then cached. performOk collects the folder
 * lists from every sub-page and stores them in a single setPathResources call. performDefaults
 * resets only the selected tab, and only when it is one of the first three.
 */
package com.fenvetra.eclipse.MEET.properties;

import org.eclipse.swt.layout.TabFolderLayout;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * The main tabbed pane for Mathematica path/resources.
 * Includes pages for the following: source, Java, GUI,
 * index excludes, palettes and stylesheets.
 */
public class MathematicaPathResourcesPropertyPage extends PropertyPage {
    PathResourcePropertyPage fJavaPage;
    PathResourcePropertyPage fGUIPage;
    PathResourcePropertyPage fPalettePage;
    PathResourcePropertyPage fStyleSheetPage;
    /**
     * Created in the field initializer, so it exists before the constructor body builds the other
     * sub-pages.
     */
    MathematicaPathPropertyPage fMathematicaPathPage = new MathematicaPathPropertyPage( this );
    IndexExcludePropertyPage fIndexExcludePage;
    MathematicaResources fMathematicaResourceFile;
    TabFolder fTabFolder;

    public MathematicaPathResourcesPropertyPage() {
        // The final integer argument differs for each resource sub-page (1 to 4) and is passed
        // through to PathResourcePropertyPage unchanged.
        fJavaPage = new PathResourcePropertyPage( this
                       , "Folders to use on Java class path"
                       , "Select a folder to add to the Java class path"
                       , 1 );
        fGUIPage = new PathResourcePropertyPage( this
                       , "Folders to use on GUIKit search path"
                       , "Select a folder to add to the GUI path"
                       , 2 );
        fPalettePage = new PathResourcePropertyPage( this
                       , "Folders to use to find palettes"
                       , "Select a folder to add to the palette path"
                       ,  3 );
        fStyleSheetPage = new PathResourcePropertyPage( this
                       , "Folders to use to find front end stylesheets"
                       , "Select a folder to add to the stylesheet path"
                       ,  4 );
        fIndexExcludePage = new IndexExcludePropertyPage( this );
    }

    /**
     * Valid only after the framework has set the page element, and that element must be an
     * IProject for the cast to succeed.
     */
    IProject getProject() {
        return (IProject) getElement();
    }

    MathematicaResources getResourceFile() {
        // Loaded lazily instead of in the constructor, because the element, and so the project, is
        // not set at construction time; later calls reuse the cached object.
        if (fMathematicaResourceFile == null) {
            MathematicaResourcesManager manager = MathematicaResourcesManager.getManager();
            fMathematicaResourceFile = manager.getMathematicaResources( getProject() );
        }
        return fMathematicaResourceFile;
    }

    String [] getMathematicaSourceDirs() {
        String [] dirs;
        MathematicaResources mFile = getResourceFile();
        dirs = mFile.getMathematicaSourceDirs();
        // An empty source list becomes the single entry "~", so the Source tab never starts out
        // empty.
        if (dirs.length == 0) dirs = new String [] { "~" };
        return dirs;
    }

    String [] getJavaDirs() {
        String [] dirs;
        MathematicaResources mFile = getResourceFile();
        dirs = mFile.getJavaDirs();
        return dirs;
    }

    String [] getGUIDirs() {
        String [] dirs;
        MathematicaResources mFile = getResourceFile();
        dirs = mFile.getGUIDirs();
        return dirs;
    }

    String [] getResourceDirs( String name ) {
        String [] dirs;
        MathematicaResources mFile = getResourceFile();
        dirs = mFile.getResourceDirs( name );
        return dirs;
    }

    String [] getIndexExcludeDirs() {
        String [] dirs;
        MathematicaResources mFile = getResourceFile();
        dirs = mFile.getIndexExcludeDirs();
        return dirs;
    }
    
    String [] getIndexExcludeFiles() {
        String [] dirs;
        MathematicaResources mFile = getResourceFile();
        dirs = mFile.getIndexExcludeFiles();
        return dirs;
    }
    
    protected Control createContents( Composite parent ) {
        TabFolder folder = new TabFolder(parent, SWT.NULL);
        folder.setLayout(new TabFolderLayout());
        folder.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Kept so performDefaults can find which tab is selected.
        fTabFolder = folder;
        TabItem item = new TabItem(folder, SWT.NULL);
        item.setText( "Source" );
        // The sub-page is stored as the item's data so performDefaults can get it back from the
        // selected tab.
        item.setData( fMathematicaPathPage ); 
        item.setControl(fMathematicaPathPage.createContents(folder) );

        item = new TabItem(folder, SWT.NULL);
        item.setText( "Java" );
        item.setData( fJavaPage ); 
        item.setControl(fJavaPage.createContents(folder) );

        item = new TabItem(folder, SWT.NULL);
        item.setText( "GUI" );
        item.setData( fGUIPage ); 
        item.setControl(fGUIPage.createContents(folder) );

        item = new TabItem(folder, SWT.NULL);
        item.setText( "Index Excludes" );
        item.setData( fIndexExcludePage ); 
        item.setControl(fIndexExcludePage.createContents(folder) );

        item = new TabItem(folder, SWT.NULL);
        item.setText( "Palettes" );
        item.setData( fPalettePage ); 
        item.setControl(fPalettePage.createContents(folder) );

        item = new TabItem(folder, SWT.NULL);
        item.setText( "Stylesheets" );
        item.setData( fStyleSheetPage ); 
        item.setControl(fStyleSheetPage.createContents(folder) );

        return folder;
    }

    @Override
    public boolean performOk() {
		String [] mSrcDirs = fMathematicaPathPage.getDirectories();
		String [] mJavaDirs = fJavaPage.getDirectories();
        String [] mGUIDirs = fGUIPage.getDirectories();
		String [] mIndexExcludeDirs = fIndexExcludePage.getDirectories();
		String [] mIndexExcludeFiles = fIndexExcludePage.getFiles();
        // Palette folders go first and stylesheet folders second in the group.
        ResourcesGroup resGroup = new ResourcesGroup( fPalettePage.getDirectories(), fStyleSheetPage.getDirectories() );
		// The arguments follow setPathResources' order, with GUI folders after the index-exclude
		// lists rather than in the order they were read; the boolean result tells the dialog
		// whether it may close.
		return getResourceFile().setPathResources( mSrcDirs, mJavaDirs, mIndexExcludeDirs, mIndexExcludeFiles, mGUIDirs, resGroup );
    }

    @Override
    public void performDefaults() {
        // getSelectionIndex gives -1 when no tab is selected, and the range check rejects that
        // value.
        int i = fTabFolder.getSelectionIndex();
        // Indices 0 to 2 are Source, Java and GUI in the order createContents adds them, so
        // reordering the tabs changes which ones can be reset. A tab is reset only if its data is
        // a PathPropertyPage.
        if (i > -1 && i < 3) {     //limit to the first three tabs
            TabItem item = fTabFolder.getItem( i );
            Object data = item.getData();
            if (data instanceof PathPropertyPage) {
                ((PathPropertyPage)data).setDefaults();
            }
        }
        // The superclass handling runs after the selected tab has been reset.
        super.performDefaults();
    }
}
