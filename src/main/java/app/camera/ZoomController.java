/*
 * Adds a copied zoom level list and an index into it to ZoomAnimator; configure replaces both and
 * resets the value.
 */
package app.camera;

import java.util.ArrayList;
import java.util.List;

class ZoomController extends ZoomAnimator {

  private ZoomListener listener;
  private List zoomLevels = new ArrayList();
  private int zoomIndex = 1;

  ZoomController(ZoomListener listener) {
    this.listener = listener;
  }

  /**
   * Each level is divided by 100. Returns the index before the first level above value + 0.01,
   * e.g. [100, 200, 300] with 2.0 gives 1, 5.0 gives 2, and an empty list gives 0.
   */
  static int findZoomIndex(List levels, float value) {
    int size = levels.size();
    int index = 0;
    for (int i = 0; i < size; i++) {
      int v = (Integer) levels.get(i);
      if (v / 100.0f > 0.01f + value) {
        return index;
      }
      index = i;
    }
    return index;
  }

  void configure(List levels, int index, float value) {
    zoomLevels = new ArrayList(levels);
    zoomIndex = index;
    reset(value);
  }

  interface ZoomListener {
  }
}
