// Stand-in for PlayN's Android GL game view (PlayN's Android backend, an engine not served on Maven
// Central): a plain view with no GL surface.
package playn.android

import android.content.Context
import android.view.View

class GameViewGL(context: Context) : View(context)
