package com.zalteto.epos.services.clientaction;

/**
 * Class which describes simple client action i.e. without any extra parameters
 */
public class SimpleClientAction implements ClientAction {

	private final ClientAction.ID id;

	/**
	 * The id is stored as given; a null id is not rejected.
	 */
	public SimpleClientAction(final ClientAction.ID id) {
		this.id = id;
	}

	public ClientAction.ID getId() {
		return id;
	}
}
