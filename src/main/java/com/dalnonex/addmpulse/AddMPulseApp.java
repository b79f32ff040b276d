/*
 * Configures the AddMPulse command-line tool on AbstractAppRegistrar. Construction copies the
 * display, product and short names into static InstrumentationUtils fields. The static block sets
 * the help text and admits the touchtestdrivermode option. createProjectRegistry hands out a
 * ToolFactory that picks the target class for each project kind.
 */
package com.dalnonex.addmpulse;

import com.dalnonex.android.manifest.AbstractAppRegistrar;
import com.dalnonex.android.manifest.PlatformTarget;
import com.dalnonex.android.manifest.ProjectRegistry;
import com.dalnonex.common.localization.AppLocalizer;
import com.dalnonex.common.repository.webservice.RepositoryService;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationUtils;

public class AddMPulseApp extends AbstractAppRegistrar {
	public static final String displayName = "AddMPulse";
	public static final String productName = "MPulse";
	public static final String shortName = "AMP";

	public static final String mpulseName = "MPulse";

	public AddMPulseApp() {
		super();

		InstrumentationUtils.appName = displayName;
		InstrumentationUtils.projectName = productName;
		InstrumentationUtils.toolAbbreviation = shortName;
	}

	/**
	 * Chains to the no-arg constructor first, so the InstrumentationUtils names are already set
	 * when setArguments runs.
	 */
	public AddMPulseApp(String[] args) {
		this();
		setArguments(args);
	}

	static {
		usageText = AppLocalizer.getLocalizedString("AddMPulse.Help");

		// DylibSelector reads this option with getOptionBoolean, so it must be listed as valid
		// here.
		validOptions.add("touchtestdrivermode");
	}

	@Override
	protected void readOptions() {
		super.readOptions();
		// Assigned after super.readOptions, so it replaces any value the superclass read.
		skipRegistration = true;
	}

	@Override
	protected ProjectRegistry createProjectRegistry() {
		return new ToolFactory();
	}

	@Override
	protected com.dalnonex.common.repository.webservice.Object createMobileAppObject(PlatformTarget project,
			String appName, RepositoryService repositoryService,
			com.dalnonex.common.repository.webservice.Object appIcon) throws Exception {
		return null;
	}

	@Override
	protected void configureProject(PlatformTarget tool) {
	}

	@Override
	public boolean validateOptions() {
		// Adds no checks of its own and returns the superclass result.
		if (!super.validateOptions())
			return false;

		return true;
	}
}
