/*
 * View in a model-view-controller trio, backed by an SWT Control and connected to a model and
 * controller.
 */
package com.norvabex.interfaces;

import org.eclipse.swt.widgets.Control;

public interface IMvcView {
	
	public void connect(IMvcModel inputMvcModel, IMvcController inputMvcController);
	
	public Control control();
	
	public void disconnect();
	
	public void dispose();
	
	public IMvcController controller();
	
	public IMvcModel model();
}
