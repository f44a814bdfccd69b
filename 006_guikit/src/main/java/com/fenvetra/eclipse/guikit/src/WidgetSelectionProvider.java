/*
 * Turns editor text selections into widget property sources and publishes them to listeners as a
 * structured selection. setSelection, which is also reached through selectionChanged, asks
 * WidgetSelectionFactory for a WidgetSelection or a NullWidgetSelection. It stores that result and
 * sends an event to each listener. Consecutive non-widget selections are collapsed, so only the
 * first of a run is sent.
 */
package com.fenvetra.eclipse.guikit.src;

import com.fenvetra.eclipse.MEET.editors.ISelectionWatcher;
import com.fenvetra.eclipse.MEET.editors.MathematicaSourceEditor;

import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.views.properties.IPropertySource;

public class WidgetSelectionProvider implements ISelectionWatcher{
	MathematicaSourceEditor fEditor;
	ISelection fSelection;
	/**
	 * Replaced by a new array on each add or remove instead of changed in place; a listener
	 * already present, compared by identity, is not added twice.
	 */
	ISelectionChangedListener[] listeners;
	WidgetSelectionFactory fWidgetSelectionFactory;
	/**
	 * True after a NullWidgetSelection has been sent, so that later non-widget selections send
	 * nothing until a widget is selected.
	 */
	boolean fLastSelectionWasNull;
	public WidgetSelectionProvider(MathematicaSourceEditor editor){
		fEditor = editor;
		fSelection = null;
		listeners = new ISelectionChangedListener[0];
		fWidgetSelectionFactory = new WidgetSelectionFactory(editor);
		fLastSelectionWasNull = false;
	}
	public void addSelectionChangedListener(ISelectionChangedListener listener){

		if(listenerIndex(listener) != -1)
			return;
	
		int len = listeners.length;
		ISelectionChangedListener[] newListeners = new ISelectionChangedListener[len+1];
		for(int i=0;i<len;i++)
			newListeners[i] = listeners[i];
		newListeners[len] = listener;
		listeners = newListeners;
	}
	public ISelection getSelection(){
		return fSelection;
	}
	public  void removeSelectionChangedListener(ISelectionChangedListener listener){
		int index = listenerIndex(listener);
		if(index == -1)
			return;
		int len = listeners.length;
		if(len==0)
			return;
		ISelectionChangedListener[] newListeners = new ISelectionChangedListener[len-1];
		int pos = 0;
		for(int i=0;i<len; i++){
			if(index==i)
				 continue;
			newListeners[pos] = listeners[i];
			pos++;
		}
		listeners = newListeners;
	}
	public  void setSelection(ISelection selection){
		// get the kind of selection
		IPropertySource wSel = fWidgetSelectionFactory.createWidgetSelection(selection);
		// For example, three clicks in plain code send one event; selecting a widget then sends an
		// event and clears the flag, so the next plain click sends again.
		if(wSel instanceof NullWidgetSelection){
			if(fLastSelectionWasNull)
				return;
			else
				fLastSelectionWasNull = true;
		}else
			fLastSelectionWasNull = false;
		fSelection = new StructuredSelection(wSel);
		SelectionChangedEvent event = new SelectionChangedEvent(this, fSelection);
		fireSelectionChanged(event);
	}

	protected void fireSelectionChanged(final SelectionChangedEvent event){
		for(int i=0;i<listeners.length;i++){
			final ISelectionChangedListener l = listeners[i];
			// SafeRunnable handles an exception thrown by one listener, so the remaining listeners
			// are still notified.
			SafeRunnable.run(new SafeRunnable(){
				public void run(){
					l.selectionChanged(event);
				}
			});
		}
	}

	/**
	 * Matches by identity, not equals, which matches the duplicate check in add.
	 */
	int listenerIndex(ISelectionChangedListener listener){		
		for(int i=0;i<listeners.length;i++)
			if(listeners[i]==listener)
				return i;
		return -1;
	}
    public void selectionChanged(SelectionChangedEvent event){
    	ISelection sel = event.getSelection();
    	setSelection(sel);
    }
}
