package com.fenvetra.eclipse.MEET.editors;

import com.fenvetra.eclipse.MEET.MEETPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Lazily-loaded singleton that manages the colors for the MEET editor.
 * 
 * 
 */
public class ColorManager implements IPropertyChangeListener {

    /**
     * Not synchronized, so getInstance is meant for the UI thread only.
     */
    private static ColorManager managerInstance_ = null;

	/**
	 * Returns the single instance of the color manager
	 * 
	 * @return the ColorManager instance.
	 */
	public static ColorManager getInstance() {
		if( managerInstance_ == null )
		{
			managerInstance_ = new ColorManager();
		}
		return managerInstance_;
	}
    
	private ColorManager() {
		super();
        // Registered for the lifetime of the plugin; the singleton is never removed as a listener.
        IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore();
        meetPrefs.addPropertyChangeListener( this );
	}
	
    public void propertyChange(PropertyChangeEvent event) {
        // Any preference change, not just color keys, reloads all colors.
        loadColorPrefs();
    }

	protected Map fColorTable = new HashMap(10);
	private boolean initialized_ = false;

	
	/**
	 * Returns the color specified by the <code>RGB</code> value.
	 * If the color is not in the table, it will be automatically
	 * added.
	 * <p>
	 * @param rgb the RGB value of the color being requested
	 * @return Color the matching color
	 */
	
	public Color getColor(RGB rgb) {
        // Preferences are read on first use, not in the constructor, so building the singleton
        // makes no Color.
        if (!initialized_) {
            loadColorPrefs();
            initialized_ = true;
        }
		Color color = (Color)fColorTable.get(rgb);
		if (color == null) {
			// Uses the current display, so this must run on the UI thread or the display will be
			// null.
			color = new Color(Display.getCurrent(), rgb);
			// Colors are cached by RGB and never disposed here.
			fColorTable.put(rgb, color);
		}
		return color;
	}
	   
	/**
     * Detect color prefs and update the color table entries for the
     * IMathematicaColorConstants colors with any user-set values. 
	 */
    private void loadColorPrefs() {
        IPreferenceStore meetPrefs = MEETPlugin.getDefault().getPreferenceStore();
        
        // COMMENT

        updateField( IMathematicaColorConstants.COMMENT,
        			 PreferenceConverter.getColor( meetPrefs, "syntaxcolor.comment" ) );

        // NUMERICAL_LITERAL

        updateField( IMathematicaColorConstants.NUMERICAL_LITERAL,
				 	 PreferenceConverter.getColor( meetPrefs, "syntaxcolor.number.literal" ) );

        // STRING_LITERAL

        updateField( IMathematicaColorConstants.STRING_LITERAL,
			 		 PreferenceConverter.getColor( meetPrefs, "syntaxcolor.string.literal" ) );
		
	    // SYSTEM_SYMBOL
        
        updateField( IMathematicaColorConstants.SYSTEM_SYMBOL,
        		 	 PreferenceConverter.getColor( meetPrefs, "syntaxcolor.symbol.system" ) );

	    // UNDEFINED_IDENTIFIER

        updateField( IMathematicaColorConstants.UNDEFINED_IDENTIFIER,
        		 	 PreferenceConverter.getColor( meetPrefs, "syntaxcolor.symbol.package" ) );
        
	    // LOCAL_VARIABLE
        
        updateField( IMathematicaColorConstants.LOCAL_VARIABLE,
        		 	 PreferenceConverter.getColor( meetPrefs, "syntaxcolor.symbol.local" ) );
        
	    // CONFLICTLOCAL_VARIABLE
        
        updateField( IMathematicaColorConstants.CONFLICTLOCAL_VARIABLE,
        		 	 PreferenceConverter.getColor( meetPrefs, "syntaxcolor.symbol.conflict.local" ) );
        
		// PUBLIC_NON_SYSTEM_SYMBOL

		updateField( IMathematicaColorConstants.PUBLIC_NON_SYSTEM_SYMBOL,
		    	 			 PreferenceConverter.getColor( meetPrefs, "syntaxcolor.public.non.system.symbols" ) );
        
	    // PRIVATE_NON_SYSTEM_SYMBOL
        
        updateField( IMathematicaColorConstants.PRIVATE_NON_SYSTEM_SYMBOL,
    			 	 PreferenceConverter.getColor( meetPrefs, "syntaxcolor.private.non.system.symbol" ) );
    } // loadColorPrefs()
 
    /**
     * Updates an IMathematicaColorConstants color with the given
     * override color. If the override color is COLOR_DEFAULT_DEFAULT,
     * then defaultColor is used instead. 
     */
    
    private void updateField( RGB defColor, RGB prefColor ) {
        // if the override value is the default.default one, then
        // use the default value.
        RGB rgb;
        // Compared by identity, so only the exact default constant, not an equal RGB, falls back
        // to the built-in color.
        if( prefColor == PreferenceConverter.COLOR_DEFAULT_DEFAULT ) {
        	rgb = defColor;
        }
        else {
        	rgb = prefColor;
        }
        
        /* Now that we've got the preference value, update the
         * color table entry for the specified default color.
         */
        Color color = new Color( Display.getCurrent(), rgb );
        // Keyed by the built-in default RGB, so editors that ask for the constant get the user's
        // color; the replaced Color is not disposed.
        fColorTable.put( defColor, color );
    } // updateField()
    
} // end class ColorManager
