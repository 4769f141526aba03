package memory;

import android.os.Debug;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Debug.getMemoryInfo is native; this reports a set proportional set size. */
@Implements(Debug.class)
public class PssShadow {
  public static int dalvikPssKb = 0;

  @Implementation
  protected static void getMemoryInfo(Debug.MemoryInfo info) {
    info.dalvikPss = dalvikPssKb;
  }
}
