/*
 * Builds the input form for the pattern-replace refactoring: a read-only history combo, a pattern
 * text and a transformation text in a two-column grid. Each key release in either text pushes that
 * text to the PatternReplace object. When dialog settings exist, the text is also stored as the
 * last value so it is restored next time. The first time the component is shown, the stored
 * pattern/template pairs fill the combo, and choosing one copies both strings into the fields and
 * the refactoring. The first time it is hidden after an edit, the current pair is pushed to the
 * front of the stored history.
 */
package com.fenvetra.eclipse.source.refactor.refactorings.patternreplace;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class PatternTemplateEntryComponent extends Composite {
	/**
	 * Settings keys for the last typed transformation and pattern, restored into the text fields
	 * when the component is built.
	 */
	private static final String LAST_TRANSFORM_VALUE = "LastTransformValue";
	private static final String LAST_PATTERN_VALUE = "LastPatternValue";
	/**
	 * Keys for two parallel stored arrays: index i of each array together forms history entry i,
	 * and index 0 is the newest.
	 */
	private static final String PATTERNS_HISTORY = "refactoringsPatternsHistory";
	private static final String TEMPLATES_HISTORY = "templates ";
	private static final int MAX_HISTORY_LENGTH = 40;
	private Text fPattern = null;
	private Text fTemplate = null;
	private Label label = null;
	private Label label1 = null;
	private PatternReplace fRefactoring;
	private IDialogSettings fSettings;
	private Combo historyCombo = null;
	/**
	 * Ensures the combo is filled from settings only on the first call to setVisible(true).
	 */
	private boolean fFirstTime = true;
	/**
	 * Set only by the key listeners, and only when settings exist; saving the history on hide
	 * depends on it.
	 */
	private boolean fChanged = false;
	private Label fHistoryLabel;
	/**
	 * Limits the history save to once for each component instance.
	 */
	private boolean fSavingDone = false;

	public PatternTemplateEntryComponent(Composite parent, int style, IDialogSettings settings, PatternReplace refactoring) {
		super(parent, style);
		fSettings = settings;
		fRefactoring = refactoring;
		initialize();
	}
	
	/**
	 * This method initializes this 
	 */

	private void initialize() {
		// The grid fills cells in creation order, so the history label and combo, the pattern
		// label and text, and the transformation label and text form three rows; reordering the
		// widget creation moves widgets between cells.
		fHistoryLabel = new Label(this, SWT.NONE);
		fHistoryLabel.setText("History");
		GridData gridData3 = new GridData();
		gridData3.horizontalAlignment = GridData.BEGINNING;
		gridData3.verticalAlignment = GridData.BEGINNING;
		GridData gridData2 = new GridData();
		gridData2.horizontalAlignment = GridData.BEGINNING;
		gridData2.verticalAlignment = GridData.BEGINNING;
		GridData gridData1 = new GridData();
		// gridData1 and gridData let the two text areas take all spare width and height, while the
		// labels stay at the top-left of their cells.
		gridData1.horizontalAlignment = GridData.FILL;
		gridData1.grabExcessHorizontalSpace = true;
		gridData1.grabExcessVerticalSpace = true;
		gridData1.verticalAlignment = GridData.FILL;
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		
		// The combo must be created right after the history label so that it lands in the second
		// column of the first row.
		createCombo();
		
		label = new Label(this, SWT.NONE);
		label.setText("Pattern");
		label.setToolTipText("Enter the pattern to search for");
		label.setLayoutData(gridData2);

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		fPattern = new Text(this, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		
		// Restores the last pattern before the refactoring is seeded, so the refactoring holds a
		// value even if the user never types.
		setupFromSettings(LAST_PATTERN_VALUE, fPattern);
		// Update the refactoring with the current string.
		fRefactoring.setPattern(fPattern.getText());
		fPattern.setLayoutData(gridData1);
		// keyReleased runs after the text has changed, so getText returns the new content; without
		// settings, the refactoring is still updated but fChanged stays false and nothing is
		// saved.
		fPattern.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				String text = fPattern.getText();
				fRefactoring.setPattern(text);
				if (fSettings != null) {
					fSettings.put(LAST_PATTERN_VALUE, text);
					fChanged = true;
				}
			}
		});
		
		// Selects the whole restored pattern, so that the first keystroke replaces it.
		fPattern.setSelection(0, fPattern.getText().length());
		fPattern.setFocus();
		label1 = new Label(this, SWT.NONE);
		label1.setText("Transformation");
		label1.setToolTipText("Enter the template that the transformation will use. The capture elements from the pattern can be used here");
		label1.setLayoutData(gridData3);
		fTemplate = new Text(this, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		fTemplate.setLayoutData(gridData);
		setupFromSettings(LAST_TRANSFORM_VALUE, fTemplate);
		
		// Seeds the transform the same way as the pattern, from the restored text.
		fRefactoring.setTransform(fTemplate.getText());
		fTemplate.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				String text = fTemplate.getText();
				fRefactoring.setTransform(text);
				if (fSettings != null) {
					fSettings.put(LAST_TRANSFORM_VALUE, text);
					fChanged = true;
				}
			}
		});
		
		this.setLayout(gridLayout);
		this.setSize(new Point(400, 300));
	}

	public void setVisible(boolean visible) {
		// Runs only on the first show; fSettings is dereferenced here without a null check.
		if (visible && historyCombo != null && fFirstTime) {
			String[] patterns = fSettings.getArray(PATTERNS_HISTORY);
			String[] templates = fSettings.getArray(TEMPLATES_HISTORY);
			// The combo is filled only when both arrays exist and have equal length, because their
			// indices must pair up.
			if (patterns != null && templates != null && patterns.length == templates.length) {
				String[] historyItems = new String[patterns.length];
				for (int i = 0; i < templates.length; i++) {
					String currPattern = patterns[i];
					currPattern = currPattern.replace('\n', ' ');
					String currTemplate = templates[i];
					currTemplate = currTemplate.replace('\n', ' ');
					// Newlines become spaces and each side is cut to 15 characters, e.g. pattern
					// "f[x_]" and template "g[x]" give "f[x_]... ->g[x]...".
					historyItems[i] = currPattern.substring(0, Math.min(15, currPattern.length())) + "... ->"
										 + currTemplate.substring(0, Math.min(15, currTemplate.length())) + "...";
				}
				if (patterns != null) {
					historyCombo.setItems(historyItems);
					// A programmatic select does not fire widgetSelected in SWT, so the fields
					// keep their restored values until the user picks an entry.
					historyCombo.select(0);
				}
			}
			fFirstTime = false;
		}
		// Saving happens when the page is hidden, only if the user typed and only once.
		if (!visible && fChanged && !fSavingDone) {
			String[] patterns = fSettings.getArray(PATTERNS_HISTORY);
			String[] templates = fSettings.getArray(TEMPLATES_HISTORY);
			String[] tempPatterns;
			String[] tempTemplates;
			if (patterns != null && templates != null) {
				// With 45 stored entries, the first 39 are copied to slots 1 to 39 and the new
				// entry makes 40; with 40 or fewer, every old entry is kept and the array grows by
				// one.
				if (patterns.length > MAX_HISTORY_LENGTH) {
					// keep the most recent entries, leaving slot 0 for the new one
					tempPatterns = new String[MAX_HISTORY_LENGTH];
					System.arraycopy(patterns, 0, tempPatterns, 1, MAX_HISTORY_LENGTH - 1);
					tempTemplates = new String[MAX_HISTORY_LENGTH];
					System.arraycopy(templates, 0, tempTemplates, 1, MAX_HISTORY_LENGTH - 1);
				} else {
					tempPatterns = new String[patterns.length + 1];
					System.arraycopy(patterns, 0, tempPatterns, 1, patterns.length);
					tempTemplates = new String[templates.length + 1];
					System.arraycopy(templates, 0, tempTemplates, 1, templates.length);
				}
			} else {
				// No stored history yet, so the new pair becomes the only entry.
				tempPatterns = new String[1];
				tempTemplates = new String[1];
			}
			// The current pair goes into slot 0, so the newest entry appears first in the combo
			// next time.
			tempPatterns[0] = fPattern.getText();
			tempTemplates[0] = fTemplate.getText();
			fSettings.put(PATTERNS_HISTORY, tempPatterns);
			fSettings.put(TEMPLATES_HISTORY, tempTemplates);
			fSavingDone = true;
		}
		super.setVisible(visible);
	}

	/**
	 * A missing key yields an empty field; with no settings at all, the text is left unchanged.
	 */
	private void setupFromSettings(String settingsKey, Text pattern) {
		if (fSettings != null) {
			String lastPatternValue = fSettings.get(settingsKey);
			if (lastPatternValue == null) {
				lastPatternValue = "";
			}
			pattern.setText(lastPatternValue + "");
		}
	}

	/**
	 * This method initializes historyCombo	
	 *
	 */
	private void createCombo() {
		GridData gridData4 = new GridData();
		gridData4.grabExcessHorizontalSpace = true;
		gridData4.verticalAlignment = GridData.CENTER;
		gridData4.horizontalAlignment = GridData.FILL;
		// Read-only, so the user can only choose stored entries and cannot type new ones.
		historyCombo = new Combo(this, SWT.READ_ONLY);
		historyCombo.setLayoutData(gridData4);
		historyCombo.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				Object source = e.getSource();
				if (source instanceof Combo) {
					Combo theCombo = (Combo) source;
					// The combo index equals the stored array index because the items were built
					// in the same order when the component was first shown.
					int selectionIndex = theCombo.getSelectionIndex();
					String historyPattern = getHistoryPattern(selectionIndex);
					String historyTemplate = getHistoryTemplate(selectionIndex);
					// The fields change only when both arrays have an element at that index;
					// otherwise the selection is ignored.
					if (historyPattern != null && historyTemplate != null) {
						fPattern.setText(historyPattern);
						fTemplate.setText(historyTemplate);
						fRefactoring.setPattern(historyPattern);
						fRefactoring.setTransform(historyTemplate);
					}
				}
				
			}

			private String getHistoryPattern(int selectionIndex) {
				String[] patterns = fSettings.getArray(PATTERNS_HISTORY);
				if (patterns != null && patterns.length > selectionIndex) {
					return patterns[selectionIndex];
				}
				return null;
			}

			private String getHistoryTemplate(int selectionIndex) {
				String[] templates = fSettings.getArray(TEMPLATES_HISTORY);
				if (templates != null && templates.length > selectionIndex) {
					return templates[selectionIndex];
				}
				return null;
			}
		});
	}
}
