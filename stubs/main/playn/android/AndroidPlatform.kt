// Stand-in for PlayN's Android platform (PlayN's Android backend, an engine not served on Maven
// Central): PlayN core's own stub platform, whose lifecycle and input signals reach the game.
package playn.android

import playn.core.StubPlatform

class AndroidPlatform : StubPlatform()
