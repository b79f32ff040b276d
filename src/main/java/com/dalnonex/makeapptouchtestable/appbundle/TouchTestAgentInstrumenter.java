package com.dalnonex.makeapptouchtestable.appbundle;

import com.dalnonex.makeapptouchtestable.instrument.InstrumentationException;
import com.dalnonex.makeapptouchtestable.instrument.InstrumentationUtils;

import java.io.File;

/**
 * Re-signs the TouchTest Agent IPA shipped in the program's ios/ folder (or the one given with
 * -ipa) with the user's signing identity and provisioning profile, and changes nothing else.
 */
public class TouchTestAgentInstrumenter extends AppBundleInstrumenter
{
    @Override
    protected String getInputPath() throws Exception
    {
        String path = super.getInputPath();
        return path != null ? path : InstrumentationUtils.getJarDirectory() + File.separator + "ios" + File.separator + "TouchTestAgent.ipa";
    }

    @Override
    protected boolean isCodeSignOnly()
    {
        return true;
    }

    @Override
    protected String getSigningErrorId()
    {
        return InstrumentationException.UNABLE_TO_SIGN_TOUCH_TEST_AGENT;
    }

    @Override
    public boolean validate() throws Exception
    {
        if (getOption("signingidentity") == null)
        {
            reporter.logInfo("Missing signing identity; use the \"-signingidentity\" parameter.");
            log.error("Missing signing identity; use the \"-signingidentity\" parameter.");
            return false;
        }
        return super.validate();
    }
}
