/*
 * Builds the text of a starter notebook for a project by filling the name and date placeholders of
 * a fixed Notebook template.
 */
package com.fenvetra.eclipse.MEET.frontend;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.core.resources.IProject;

public class NotebookTemplates {
	static String projectTemplate =  
		"Notebook[{\n" +
		"Cell[CellGroupData[{\n" +
		"Cell[\"Project: XXXPROJECTNAMEXXX\", \"Title\"],\n" +
		"Cell[TextData[{\n" +
		"\"Wolfram \",\n" +
		"StyleBox[\"Workbench\",\n" +
		"FontSlant->\"Italic\"],\n" +
		"\" XXXDATEXXX.\"\n" +
		"}], \"Text\"],\n" +
		"Cell[\n" +
		"\"This notebook is created to test the project.\",\n" +
		"\"Text\"]\n" +
		"},Open  ]]\n" +
		"},\n" +
		"WindowSize->{600, 750},\n" +
		"StyleDefinitions->\"Default.nb\"\n" +
		"]";

	public static String getProjectLaunch(IProject proj) {
		// The date uses the default locale's default date style.
		String date = DateFormat.getDateInstance().format(new Date());
		String str = projectTemplate;
		str = insertString(str, "XXXPROJECTNAMEXXX", proj.getName());
		str = insertString(str, "XXXDATEXXX", date);
		return str;
	}
	
	/**
	 * Replaces only the first occurrence of key: a split with limit 2 gives two pieces around it,
	 * or one piece when key is absent, and then main is returned unchanged. key is read as a
	 * regular expression, while value is joined in literally.
	 */
	static String insertString(String main, String key, String value) {
		String[] split = main.split(key, 2);
		if(split.length != 2)
			return main;
		return split[0] + value + split[1];
	}
}
