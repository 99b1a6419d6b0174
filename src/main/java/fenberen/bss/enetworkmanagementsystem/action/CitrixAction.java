/*
 * Holds the module service passed in at construction and offers openDocumentation, which hands
 * back the given URL unchanged.
 */
package fenberen.bss.enetworkmanagementsystem.action;

import com.veraxsystems.eNetworkManagementSystem.core.service.ModuleService;

import org.apache.log4j.Logger;

public class CitrixAction
{
	private static final Logger logger = Logger.getLogger(CitrixAction.class);

	private ModuleService moduleService;

	public CitrixAction(ModuleService moduleService)
	{
		this.moduleService = moduleService;
	}

	public String openDocumentation(String url)
	{
		return url;
	}

}
