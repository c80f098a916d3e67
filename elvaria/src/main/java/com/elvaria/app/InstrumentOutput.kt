/*
 * Runs a mirroring session and adapts its callbacks for the caller. Log lines are filtered, while
 * status, finish, learned and negotiated events pass straight through. Touch events are remapped
 * onto the drawn video before reaching the caller's sink.
 */
package com.elvaria.app

import android.content.Context

class InstrumentOutput(
    context: Context,
    route: Route,
    profile: StreamProfile,
    preview: VideoPreview?,
    displayArea: OutputDisplayArea = OutputDisplayArea(),
    onStatus: (String) -> Unit,
    onLog: (String) -> Unit,
    onFinished: () -> Unit,
    onLearned: (Int, Int, String, String) -> Unit = { _, _, _, _ -> },
    onNegotiated: (Int, Int) -> Unit = { _, _ -> },
) {
  // Replaced whenever the preview source reports new geometry and read on each touch event, hence
  // volatile. It stays null until the first report, or always without a preview, and then every
  // touch is dropped.
  @Volatile private var drawnGeometry: InstrumentGeometry? = null
  private val gesture = InstrumentGesture()
  private val session: MirrorSession =
      MirrorSession(
          context,
          route,
          profile,
          preview?.source(profile, displayArea) { drawnGeometry = it },
          object : MirrorSession.Listener {
            override fun log(message: String) {
              // Periodic diagnostics are not forwarded to the log callback.
              if (
                  !message.startsWith("FPS：") &&
                      !message.startsWith("手机耗时") &&
                      !message.startsWith("新来源帧") &&
                      !message.startsWith("封包/发送") &&
                      !message.startsWith("节奏：")
              ) {
                onLog(message)
              }
            }

            override fun stats(message: String) = onStatus(message)
            override fun finished() = onFinished()

            override fun learned(width: Int, height: Int, huid: String, name: String) =
                onLearned(width, height, huid, name)

            override fun negotiated(width: Int, height: Int) = onNegotiated(width, height)
          })

  fun run() = session.run()

  fun stop() = session.stop()

  // Events that fail mapping never reach sink, including every event of a gesture whose down
  // landed outside the picture.
  fun touchSink(sink: MirrorSession.TouchSink) {
    session.touchSink { action, x, y ->
      gesture.point(action, x, y, drawnGeometry)?.let { (mappedX, mappedY) ->
        sink.touch(action, mappedX, mappedY)
      }
    }
  }
}
