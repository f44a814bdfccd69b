/*
 * Keeps a raw list of test run listeners that subclasses can reach through the protected field.
 */
package com.fenvetra.eclipse.testing.results;

import java.util.ArrayList;
import java.util.List;

public class BaseResultProvider {
	protected List listeners_;

	public BaseResultProvider() {
		listeners_ = new ArrayList();
	}
	
	public void addTestRunListener(ITestRunListener testingView) {
		listeners_.add(testingView);
	}
	
}
