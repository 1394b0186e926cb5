/*
 * Controller in a model-view-controller trio, bound to a model and view through connect.
 */
package com.norvabex.interfaces;

public interface IMvcController {
	
	public void connect(IMvcModel inputMvcModel, IMvcView inputMvcView);
	
	public void disconnect();
	
	public void dispose();
	
	public IMvcModel model();
	
	public IMvcView view();
}
