/*
 * Maps each project kind requested through ProjectRegistry to the platform target that handles it,
 * building a new instance on every call. MakeAppTouchTestableCommand returns this factory from
 * createProjectRegistry.
 */
package com.dalnonex.makeapptouchtestable;

import com.dalnonex.android.manifest.PlatformTarget;
import com.dalnonex.android.manifest.ProjectRegistry;
import com.dalnonex.makeapptouchtestable.instrumentation.ApkInstrumenter;
import com.dalnonex.makeapptouchtestable.appbundle.AppBundleInstrumenter;
import com.dalnonex.makeapptouchtestable.appbundle.TouchTestAgentInstrumenter;
import com.dalnonex.makeapptouchtestable.f.AndroidTiProject;
import com.dalnonex.makeapptouchtestable.f.IosTiProject;
import com.dalnonex.makeapptouchtestable.ios.IosProjectConfigurator;
import com.dalnonex.makeapptouchtestable.manifest.ProjectPreparer;

public class ComponentFactory implements ProjectRegistry
{
  @Override
  public PlatformTarget getDefaultProject()
  {
    // The default project kind is served by the iOS configurer.
    return new IosProjectConfigurator();
  }
  
  @Override
  public PlatformTarget getAppBundleProject()
  {
    return new AppBundleInstrumenter();
  }
  
  @Override
  public PlatformTarget getApkProject()
  {
    return new ApkInstrumenter();
  }
  
  @Override
  public PlatformTarget getAgentProject()
  {
    return new TouchTestAgentInstrumenter();
  }
  
  @Override
  public PlatformTarget getAndroidProject()
  {
    // Plain Android projects are handled by ProjectPreparer, which edits the manifest and sources.
    return new ProjectPreparer();
  }
  
  @Override
  public PlatformTarget getTitaniumIosProject()
  {
    return new IosTiProject();
  }
  
  @Override
  public PlatformTarget getTitaniumAndroidProject()
  {
    return new AndroidTiProject();
  }
}
