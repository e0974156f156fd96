/*
 * Base for the game host that MR_LOLTower_Activity loads by reflection and drives through start,
 * pause and destroy. Construction publishes the newest instance in a static field. attach links
 * the activity so that detach can close it.
 */
package wp.midlet.MR_HLLTower.ui;

import java.util.HashMap;

public abstract class AppRunner
{
  public static AppRunner instance;
  private MR_LOLTower_Activity activity;
  private final HashMap registry;

  protected AppRunner()
  {
    instance = this;

    this.registry = new HashMap();
  }

  protected abstract void start();

  protected abstract void destroy();

  protected abstract void pause();

  public final void attach(MR_LOLTower_Activity paramActivity)
  {
    this.activity = paramActivity;
  }

  public final void detach()
  {
    MR_LOLTower_Activity.audioManager = null;

    if (this.activity != null)
    {
      this.activity.finishApp();
    }
  }

}
