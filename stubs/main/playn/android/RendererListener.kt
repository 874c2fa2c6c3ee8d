// Stand-in for PlayN's Android renderer listener (PlayN's Android backend, an engine not served on
// Maven Central); the stand-in view has no GL renderer, so it has no callbacks to make.
package playn.android

interface RendererListener
