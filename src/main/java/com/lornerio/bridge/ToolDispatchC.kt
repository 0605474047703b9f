/*
 * Runs one assistant tool call and returns a short spoken-style reply, most often a String. The
 * constructor fixes a case index, and each call to invoke casts its argument to a JSONObject of
 * tool parameters and runs the branch for that index. Most branches read parameters through
 * AssistantTools.optTrimmedString and act through the shared AssistantTools bridge: screen
 * reading, accessibility taps, intents, and the text and image models. Failures become sentences
 * rather than thrown exceptions. Sending messages and opening locks are handed to
 * rememberPendingAction with a task object instead of being done inside the branch. Several
 * branches pause briefly after opening a screen, so the following screen read sees the new
 * content.
 */
package com.lornerio.bridge

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.provider.MediaStore
import android.util.Base64
import android.view.KeyEvent
import commands.CommandHandler
import org.json.JSONObject
import routines.TaughtTasks
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * caseIndex is fixed per instance, so each tool gets its own dispatcher object. Values 0 through
 * 27 select a named branch, and every other value falls through to the contact lookup at the end.
 */
class ToolDispatchC(@JvmField val bridge: AssistantTools, @JvmField val caseIndex: Int) : Function1<Any?, Any?> {
  override fun invoke(args: Any?): Any? {
    // The cast throws ClassCastException for any argument that is not a JSONObject, including
    // null, so callers must pass the parsed parameters.
    val json = args as JSONObject
    when (caseIndex) {
      // Most branches are lambdas invoked on the spot, so the last expression of each becomes the
      // result of invoke.
      0 -> return {
        val name = AssistantTools.optTrimmedString("name", json)
        // A null result means the chat opened. Any non-null string is an error message, and it is
        // returned unchanged through the elvis operator.
        val err = bridge.sendWhatsAppViaUi(name, null)
        err ?: run {
          try {
            // The 800 ms pause lets the chat draw before its text is read. An interrupted sleep is
            // ignored and the screen is read anyway.
            Thread.sleep(800)
          } catch (e: Exception) {
          }
          "Chat with $name: ${bridge.describeScreen(60)}"
        }
      }()

      1 -> return {
        val appName = AssistantTools.optTrimmedString("app", json)
        val app = appName.lowercase()
        when {
          // A named app other than the default messenger goes to the general agent, which is only
          // told to open the chat. For example, app "Telegram" becomes "telegram", which is not
          // blank and does not contain "whatsapp", so runAgentGoal is used. A blank app, or any
          // value containing "whatsapp", takes the direct UI path.
          app.isNotBlank() && !app.contains("whatsapp") -> bridge.runAgentGoal(
            "Open the $app app and open the chat / conversation with ${AssistantTools.optTrimmedString("name", json)}. Do not send anything.",
          )
          else -> {
            val name = AssistantTools.optTrimmedString("name", json)
            val err: String? = bridge.sendWhatsAppViaUi(name, null)
            err ?: "Opened the chat with $name."
          }
        }
      }()
      2 -> return {
        val number = AssistantTools.optTrimmedString("to", json)
        // The video flag is set for "yes", "true" or "video" in any letter case. Any other value,
        // including a blank one, means a voice call.
        val video = AssistantTools.optTrimmedString("video", json).lowercase() == "yes" ||
          AssistantTools.optTrimmedString("video", json).lowercase() == "true" ||
          AssistantTools.optTrimmedString("video", json).lowercase() == "video"
        var err: String? = bridge.sendWhatsAppViaUi(number, null)
        if (err == null) {
          err = when {
            // Opening the chat works without accessibility, but pressing the call button does not,
            // so the user is told to tap it.
            AssistantTools.accessibilityService() == null -> "Chat opened. Tap the call button yourself (accessibility service is off)."
            else -> {
              val pattern = when {
                // matches needs the entire visible text to fit the pattern, so a label such as
                // "Call history" is rejected. Video mode accepts only the video-call labels. Voice
                // mode also accepts a bare "call". Both patterns ignore case and include escaped
                // non-Latin alternatives.
                video -> Regex("^(video call|\u0935\u0940\u0921\u093f\u092f\u094b \u0915\u0949\u0932)$", RegexOption.IGNORE_CASE)
                else ->
                  Regex("^(voice call|audio call|call|\u0935\u0949\u0907\u0938 \u0915\u0949\u0932|\u0915\u0949\u0932)$", RegexOption.IGNORE_CASE)
              }
              // Polls for up to 4000 ms, because the call buttons can appear a little after the
              // chat opens. A null handle means no element matched in that time.
              val handle = AssistantTools.waitForElement(4_000L) { el ->
                pattern.matches(
                  el.visibleText(),
                )
              }
              when {
                handle == null -> "Chat opened, but I could not find the ${if (video) "video" else "voice"} call button."
                AssistantTools.tapElement(handle) -> "Calling $number on WhatsApp${if (video) " (video)" else ""}."
                else -> "Could not press the call button."
              }
            }
          }
        }
        // err now holds one of three things: the error from opening the chat, the accessibility
        // notice, or the outcome of the button search and tap.
        err
      }()
      3 -> return {
        val text = AssistantTools.optTrimmedString("text", json)
        when {
          // A blank reply text is answered with a question instead of storing an empty pending
          // reply.
          text.isBlank() -> "What should I reply?"
          else -> {
            val chat = bridge.findCurrentChatName()
            // The reply is not typed here. The label shows the quoted text, and the chat name
            // appears only when one was found on screen. TaskSupplier receives the text with
            // variant 0.
            bridge.rememberPendingAction(
              "Reply${if (chat.isNotBlank()) " to ${chat}" else ""}: \"$text\"",
              TaskSupplier(bridge, text, 0),
            )
          }
        }
      }()
      4 -> return {
        // Only the single newest notification is considered. An empty list gives null, which skips
        // straight to the on-screen chat path.
        val recent = NotifListener.recentNotifications(1).firstOrNull()
        // A replyable notification is answered directly; otherwise the open chat on screen is used.
        val quick: String =
          if (recent != null && recent.replyable && recent.text.isNotBlank()) {
            try {
              val thinker = bridge.think
              val saying = if (AssistantTools.optTrimmedString("hint", json).isBlank()) {
                ""
              } else {
                ", saying: ${AssistantTools.optTrimmedString("hint", json)}"
              }
              // The model output is trimmed, and then surrounding double quotes are stripped, so
              // an answer of "\"Sure!\"" becomes Sure!. Any exception from the model leaves quick
              // empty.
              thinker(
                "You are replying on the user's behalf. " +
                  "${recent.who} on ${recent.app} wrote: \"${recent.text}\". " +
                  "Write ONE short, warm, respectful reply as the user" + saying +
                  ". Same language as their message (Hinglish if they write Hinglish). " +
                  "Reply with ONLY the message text.",
              ).trim().trim('"')
            } catch (e: Exception) {
              ""
            }
          } else {
            ""
          }
        when {
          // The fallback path is taken whenever drafting failed, even if a replyable notification
          // exists. In that case the reply is drafted from the visible chat instead.
          recent != null && quick.isNotBlank() ->
            bridge.rememberPendingAction(
              "Reply to ${recent.who} on ${recent.app}: \"$quick\"",
              ReplyTask(bridge, recent, quick, 1),
            )
          AssistantTools.accessibilityService() == null ->
            bridge.accessibilityOffMessage
          else -> {
            // The target app is brought forward first, so the screen description and the chat name
            // come from it rather than from the assistant.
            bridge.bringTargetToFront()
            val screen = bridge.describeScreen(60)
            val chat = bridge.findCurrentChatName()
            var draft = ""
            try {
              val thinker = bridge.think
              // A failed model call is swallowed, which leaves draft blank and leads to the "could
              // not read the chat" reply below.
              draft = thinker(
                "You are replying on the user's behalf in a chat. Screen text: $screen\n" +
                  "Write ONE short, warm, respectful reply to the latest message from the other person" +
                  (if (AssistantTools.optTrimmedString("hint", json).isBlank()) "" else ", saying: ${
                    AssistantTools.optTrimmedString(
                      "hint",
                      json,
                    )
                  }") +
                  ". Same language as the chat (Hinglish if they write Hinglish). " +
                  "Reply with ONLY the message text.",
              ).trim().trim('"')
            } catch (e: Exception) {
            }
            when {
              // TaskSupplier receives the drafted text with variant 2, unlike the typed-reply
              // branch, which uses variant 0.
              draft.isBlank() -> "I could not read the chat to write a reply."
              else -> bridge.rememberPendingAction(
                "Reply${if (chat.isNotBlank()) " to ${chat}" else ""}: \"$draft\"",
                TaskSupplier(bridge, draft, 2),
              )
            }
          }
        }
      }()
      5 -> return {
        bridge.bringTargetToFront()
        var screen = bridge.describeScreen(90)
        try {
          val thinker = bridge.think
          // If the model call throws, screen keeps the raw screen text, so the user still hears
          // what is visible instead of an error.
          screen = thinker(
            "Answer the user's question using ONLY this phone screen text. " +
              "Short spoken answer, real numbers. If the screen does not show it, say so.\n" +
              "Question: ${AssistantTools.optTrimmedString("question", json)}\nScreen: $screen",
          )
        } catch (e: Exception) {
        }
        screen
      }()
      6 -> return {
        val what = AssistantTools.optTrimmedString("what", json)
        val app = AssistantTools.optTrimmedString("app", json)
        // navigated can be null. A string template renders it as the word null inside the prompt.
        val navigated: String? = bridge.searchInApp(what, app)
        try {
          // The 2.5 s wait lets the search results load before the screen is described.
          Thread.sleep(2_500)
        } catch (e: Exception) {
        }
        var screen = bridge.describeScreen(80)
        try {
          val thinker = bridge.think
          screen = thinker(
            "The user asked: ${
              AssistantTools.optTrimmedString(
                "question",
                json,
              ).ifBlank { "is '$what' there?" }
            }. After searching '$what' in $app ($navigated), the screen shows: $screen\n" +
              "Answer yes or no and what was found, in one or two short spoken sentences.",
          )
        } catch (e: Exception) {
        }
        screen
      }()
      // This branch uses the inline run function, so each return below exits invoke directly with
      // its message.
      7 -> return run {
        val goal = AssistantTools.optTrimmedString("goal", json)
        val service = AssistantTools.accessibilityService()
        when {
          service == null ->
            bridge.accessibilityOffMessage
          // The check for SDK 30 and above guards the screenshot capture used in the loop.
          Build.VERSION.SDK_INT < 30 -> "Looking at the screen needs Android 11 or newer."
          else -> {
            bridge.bringTargetToFront()
            val done = mutableListOf<String>()
            // There are at most 8 observe-and-act rounds. Each round takes a fresh screenshot, so
            // the model always judges the current screen.
            repeat(8) {
              val snap = AssistantTools.captureScreenshot()
                ?: return "Could not take a screenshot of the screen."
              val b64 = snap.first
              // Scale of the screenshot relative to the real screen.
              val scale = snap.second.toDouble()
              val reply = try {
                // The prompt carries the goal and the list of steps done so far. This lets the
                // model see its own earlier actions and avoid repeating them.
                bridge.thinkImage(
                  "You control an Android phone by looking at this screenshot (720 px wide). " +
                    "Goal: \"$goal\". Steps done: ${
                      done.joinToString(
                        "; ",
                      ).ifBlank { "none" }
                    }. " +
                    "Reply with ONE JSON object only: " +
                    "{\"action\":\"tap|swipe|type|back|done|fail\",\"x\":0,\"y\":0,\"x2\":0,\"y2\":0,\"text\":\"\",\"say\":\"one short line\"} " +
                    "with pixel coordinates in THIS image. 'done' when the goal is visibly achieved, " +
                    "'fail' with the reason if impossible. " +
                    "Never type a PIN, password or OTP and never confirm a payment.",
                  b64,
                )
              } catch (e: Exception) {
                return "Could not look at the screen: ${e.message}"
              }
              // A reply with no parsable JSON object ends the whole goal instead of wasting the
              // remaining rounds.
              val act = AssistantTools.extractJsonObject(reply)
                ?: return "I could not decide the next step from the screen."
              when (act.optString("action")) {
                "tap" -> {
                  // The model gives coordinates in screenshot pixels, and dividing by the scale
                  // converts them to screen pixels. For example, with scale 0.5, x 360 becomes
                  // 720. A missing field defaults to 0.0.
                  val x = act.optDouble("x", 0.0) / scale
                  val y = act.optDouble("y", 0.0) / scale
                  service.tap(x.toInt(), y.toInt())
                  // Each step note is cut to 30 characters of the model's "say" text, which keeps
                  // the history in later prompts short.
                  done.add("tapped ${act.optString("say").take(30)}")
                }
                "back" -> {
                  service.press("back")
                  done.add("back")
                }
                "done" -> {
                  val say = act.optString("say")
                  return say.ifBlank { "Done." }
                }
                "fail" -> {
                  val say = act.optString("say")
                  val reason = say.ifBlank { "the screen did not allow it" }
                  return "Could not finish: $reason"
                }
                "type" -> {
                  val text = act.optString("text")
                  // The model's text is typed as given. Only the first 20 characters are kept in
                  // the step history.
                  service.type(text, true)
                  done.add("typed '${act.optString("text").take(20)}'")
                }
                "swipe" -> {
                  val x = act.optDouble("x", 0.0) / scale
                  val y = act.optDouble("y", 0.0) / scale
                  val x2 = act.optDouble("x2", 0.0) / scale
                  val y2 = act.optDouble("y2", 0.0) / scale
                  // The swipe uses the same scale conversion for both end points, and 350 ms is
                  // passed as the gesture duration.
                  service.swipe(x.toInt(), y.toInt(), x2.toInt(), y2.toInt(), 350L)
                  done.add("swiped")
                }
                else -> done.add("waited")
              }
              try {
                // The 1.5 s pause lets the UI settle after the action before the next screenshot
                // is taken.
                Thread.sleep(1_500)
              } catch (e: Exception) {
              }
            }
            "I did 8 steps but could not confirm the goal."
          }
        }
      }
      8 -> return {
        // The setting is off only for "off", "band", "false" or "no", in any case. Any other
        // value, including a blank one, turns it on.
        val on = AssistantTools.optTrimmedString("on", json).lowercase() !in listOf("off", "band", "false", "no")
        bridge.context.getSharedPreferences("bridge", Context.MODE_PRIVATE).edit()
          .putBoolean("ad_skip", on).apply()
        when {
          AssistantTools.accessibilityService() == null ->
            "Ad skipper ${if (on) "on" else "off"}, but it needs the accessibility service to work."
          else -> "YouTube ad skipper is ${if (on) "on" else "off"}."
        }
      }()
      9 -> return {
        // The contact is not written directly. An insert form is opened with the name and number
        // already filled in, and the user confirms by tapping Save.
        val intent = Intent(ContactsContract.Intents.Insert.ACTION).apply {
          type = ContactsContract.RawContacts.CONTENT_TYPE
          putExtra(ContactsContract.Intents.Insert.NAME, AssistantTools.optTrimmedString("name", json))
          putExtra(ContactsContract.Intents.Insert.PHONE, AssistantTools.optTrimmedString("number", json))
        }
        when {
          // startIntentSafely reports false when the intent could not be started. That case is
          // reported as a missing contacts app.
          bridge.startIntentSafely(intent) ->
            "The contacts app is open with ${AssistantTools.optTrimmedString("name", json)} filled in; tap Save."
          else -> "No contacts app found."
        }
      }()
      10 -> return {
        // A blank site defaults to "Amazon". The goal text limits the agent to adding the item to
        // the cart.
        val site = AssistantTools.optTrimmedString("site", json).ifBlank { "Amazon" }
        val product = AssistantTools.optTrimmedString("product", json)
        bridge.runAgentGoal(
          "Open the $site app, search '$product', open the best matching " +
            "product and tap 'Add to Cart'. Stop there. NEVER tap Buy Now, " +
            "never pay, never place an order.",
        )
      }()
      11 -> return {
        // orBest is true here, while webSearch calls the same method with orBest false.
        bridge.playYoutubeVideo(AssistantTools.optTrimmedString("query", json), orBest = true)
      }()
      12 -> return {
        val topic = AssistantTools.optTrimmedString("topic", json)
        val kind = AssistantTools.optTrimmedString("kind", json).ifBlank { "notes" }
        var facts = ""
        try {
          // A failed fact lookup leaves facts empty, and the text is still written from the topic
          // alone.
          facts = bridge.answerWebQuestion("Key facts about: $topic")
        } catch (e: Exception) {
        }
        var body = ""
        try {
          // The prompt asks for 250 to 450 words of plain text, and 1400 is passed as the second
          // argument of thinkLong.
          body = bridge.thinkLong(
            "Write a well-structured $kind about \"$topic\" in plain text " +
              "(no markdown symbols), 250-450 words. Useful facts: $facts",
            1400,
          )
        } catch (e: Exception) {
        }
        when {
          body.isBlank() -> "I could not write it right now."
          else -> bridge.saveNote(topic.take(40), body) + " It is a $kind about $topic."
        }
      }()
      13 -> return {
        val name = AssistantTools.optTrimmedString("to", json)
        // resolveContactNumber returns a triple. When number is null, note holds the explanation
        // that is returned below.
        val (number, display, note) = bridge.resolveContactNumber(name)
        val msg = AssistantTools.optTrimmedString("message", json)
        when {
          // The message text is checked before the number, so an empty message is refused even
          // when the contact resolved.
          msg.isBlank() -> "No message text was given. Ask the user what to send."
          // The text message is not sent here. ServiceCallTask receives the resolved number and
          // the text with variant 0, and the label uses the display name.
          number != null -> bridge.rememberPendingAction(
            "Send SMS to $display: \"$msg\"",
            ServiceCallTask(bridge, number, msg, 0),
          )
          else -> note
        }
      }()
      14 -> return {
        {
          // device names the target, for example "bedroom" or "all". action holds the spoken
          // command, which is searched below for brightness, colour, warmth and on or off words.
          val word = AssistantTools.optTrimmedString("device", json)
          val action = AssistantTools.optTrimmedString("action", json)
          val context = bridge.context
          val actionLc = action.lowercase().trim()
          when (actionLc) {
            "find" -> {
              // Only "find" scans the network. The names listed afterwards come from the saved
              // device list, not directly from the scan result.
              val found = DeviceControl.discoverBulbs(context)
              when {
                found.isEmpty() -> "I found no WiZ smart bulb on this Wi-Fi. " +
                  "The phone and the bulb must be on the same Wi-Fi."
                else -> {
                  "Found ${found.size} WiZ bulb${if (found.size == 1) "" else "s"}: " +
                    "${
                      DeviceControl.loadDevices(
                        context,
                      ).joinToString {
                        it.optString("name")
                      }
                    }."
                }
              }
            }
            else -> {
              // If nothing is saved yet, the branch scans once and then reloads the saved list, so
              // an empty list after that means the scan also added nothing.
              val known = DeviceControl.loadDevices(context).ifEmpty {
                DeviceControl.discoverBulbs(context)
                DeviceControl.loadDevices(context)
              }
              when {
                known.isEmpty() ->
                  "No smart devices yet. Add them in the menu under SMART HOME, or " +
                    "keep the phone and the bulb on the same Wi-Fi and say 'find bulbs'."
                else -> {
                  val wordLc = word.lowercase().trim()
                  // No device named means all devices.
                  val wantsAll = wordLc.isBlank() ||
                    Regex("\\b(all|sab|sabhi|saari|saare|everything)\\b").containsMatchIn(wordLc)
                  // Target matching has three tiers: exact name ignoring case, then containment
                  // either way, then the device kind. A blank word, or an "all" word, means every
                  // device except locks.
                  var targets: List<JSONObject> =
                    known.filter { it.optString("name").equals(wordLc, ignoreCase = true) }
                  when {
                    // Containment runs only when nothing matched exactly and the user did not ask
                    // for all. For example, "bedroom light" contains the saved name "Bedroom", so
                    // that device is picked.
                    targets.isEmpty() && !wantsAll ->
                      targets = known.filter { d ->
                        val nm = d.optString("name").lowercase()
                        wordLc.contains(nm) || nm.contains(wordLc)
                      }
                  }
                  targets = when {
                    // As a last resort, guessDeviceKind is applied to the word. The kind match is
                    // used only if the word holds at least one Latin letter, so a word without
                    // Latin letters matches nothing here.
                    targets.isEmpty() ->
                      DeviceControl.guessDeviceKind(
                        wordLc,
                        "",
                      )
                        .let { kind ->
                          when {
                            wantsAll -> known.filter {
                              it
                                .optString("kind") != "lock"
                            }
                            else ->
                              known.filter { d ->
                                d.optString("kind") == kind &&
                                  wordLc.contains(Regex("[a-z]"))
                              }
                          }
                        }
                    else -> targets
                  }
                  when {
                    targets.isNotEmpty() -> {
                      val dimWords = Regex("\\b(dim|kam|halki|dheemi)\\b")
                      val warmWords = Regex("\\b(warm|garam)\\b")
                      val coolWords = Regex("\\b(white|safed|cool)\\b")
                      val brightWords = Regex("\\b(bright|tez|full|poori)\\b")
                      val offWords = Regex("\\b(off|band|bujha|bujhao|bandh)\\b")
                      val openWords = Regex("\\b(open|khol|kholo|khol do)\\b")
                      val lockWords = Regex("\\b(lock|close|lagao|band kar do darwaza)\\b")
                      // An explicit percentage wins: "set 40 percent" gives 40. Otherwise a dim
                      // word gives 25, a bright word gives 100, and anything else gives null. Up
                      // to three digits are read and not clamped here.
                      val pct = Regex("(\\d{1,3})\\s*(%|percent|pratishat)").find(actionLc)
                        ?.groupValues
                        ?.get(1)?.let { it.toIntOrNull() }
                        ?: when {
                          dimWords.containsMatchIn(
                            actionLc,
                          ) -> 25
                          else ->
                            when {
                              brightWords.containsMatchIn(actionLc) -> 100
                              else -> null
                            }
                        }
                      // The first colour name that appears as a whole word in the action supplies
                      // the RGB value. The order of entries in colorNames decides ties.
                      val rgb =
                        bridge.colorNames.entries
                          .firstOrNull {
                            Regex("\\b${it.key}\\b")
                              .containsMatchIn(actionLc)
                          }
                          ?.value
                      // Warm words give 2700 K and cool or white words give 5000 K. When both
                      // appear, warm wins because it is tested first.
                      val kelvin = when {
                        warmWords.containsMatchIn(actionLc) -> 2700
                        coolWords.containsMatchIn(actionLc) -> 5000
                        else -> null
                      }
                      val lockish: (JSONObject) -> Boolean = {
                        it.optString(
                          "kind",
                        ) == "lock"
                      }
                      // Open words always give "open". Lock words give "close" only when every
                      // target is a lock. Off words give "off" if any target is not a lock,
                      // otherwise "close". All other commands give "on".
                      val onOff = when {
                        openWords.containsMatchIn(actionLc) -> "open"
                        lockWords.containsMatchIn(actionLc) && targets.none { !lockish(it) } ->
                          "close"
                        offWords.containsMatchIn(actionLc) -> when {
                          targets.any {
                            !lockish(it)
                          } -> "off"
                          else -> "close"
                        }
                        else -> "on"
                      }
                      when {
                        onOff == "open" -> {
                          val lockTargets = targets.filter { lockish(it) }
                          when {
                            // Opening a lock is not switched here. Only the lock targets are
                            // stored as a pending action, while any lights in the same command are
                            // dropped from it.
                            lockTargets.isNotEmpty() ->
                              bridge.rememberPendingAction(
                                "open the ${
                                  lockTargets.joinToString(
                                    " and ",
                                  ) {
                                    it.optString("name")
                                  }
                                }",
                                DeviceActionTask(lockTargets, pct, rgb, kelvin),
                              )
                            else -> {
                              // With no lock among the targets, the filter keeps the non-lock
                              // devices. If it removes every target, ifEmpty passes the full list
                              // instead.
                              AssistantTools.switchDevices(
                                pct,
                                rgb,
                                kelvin,
                                ArrayList(
                                  targets.filter {
                                    onOff == "close" ||
                                      !lockish(
                                        it,
                                      ) ||
                                      onOff == "off"
                                  }
                                    .ifEmpty { targets },
                                ),
                                onOff,
                              )
                            }
                          }
                        }
                        else ->
                          AssistantTools.switchDevices(
                            pct,
                            rgb,
                            kelvin,
                            ArrayList(
                              targets.filter {
                                // "close" and "off" keep every target. "on" keeps only non-locks,
                                // unless all targets are locks, in which case ifEmpty sends the
                                // whole list.
                                onOff == "close" ||
                                  !lockish(
                                    it,
                                  ) ||
                                  onOff == "off"
                              }
                                .ifEmpty { targets },
                            ),
                            onOff,
                          )
                      }
                    }
                    else ->
                      "I have no device called '$word'. I know: " +
                        "${
                          known.joinToString { d ->
                            d.optString(
                              "name",
                            )
                          }
                        }."
                  }
                }
              }
            }
          }
        }()
      }()
      // The taught-routine lookup and run are handled by runTaughtTask.
      15 -> return runTaughtTask(json)
      16 -> return {
        val query = AssistantTools.optTrimmedString("app", json)
        var reply = bridge.openApp(query)
        when {
          // Only a reply starting with "Opened" counts as success. It gets a 2.5 s wait and a
          // screen summary appended, while failure messages are returned alone.
          reply.startsWith("Opened") -> {
            try {
              Thread.sleep(2_500)
            } catch (e: Exception) {
            }
            reply = "$reply ${bridge.describeScreen(50)}"
          }
          else -> Unit
        }
        reply
      }()
      17 -> return {
        // CommandHandler is built with 9 and the app context for each call. It receives
        // "record_stop" when the action starts with "stop", and "record_start" for anything else,
        // including blank.
        val handler = CommandHandler(9, bridge.context)
        val action = AssistantTools.optTrimmedString("action", json).lowercase()
        val resp = handler.request(
          if (action.startsWith("stop")) {
            "record_stop"
          } else {
            "record_start"
          },
          JSONObject(),
        )
        when {
          // A response with an "error" key is reported using its "message" field. Otherwise the
          // reply repeats the same stop test to choose the wording.
          resp.has("error") ->
            "Recording failed: ${resp.optString("message")}"
          else -> when (AssistantTools.optTrimmedString("action", json).lowercase().startsWith("stop")) {
            true -> "Recording stopped; the video is in Gallery under Movies/Lornerio."
            else -> "Screen recording started (Android may ask you to confirm once)."
          }
        }
      }()
      18 -> return takeScreenshot(json)
      19 -> return {
        val title = AssistantTools.optTrimmedString("title", json)
        val body = AssistantTools.optTrimmedString("text", json)
        // Title and text go to saveNote unchanged, and its reply is returned as is.
        bridge.saveNote(title, body)
      }()
      20 -> return {
        val query = AssistantTools.optTrimmedString("app", json)
        // A null package means no installed app matched the query, so nothing is started.
        when (val pkg = bridge.findInstalledPackage(query)) {
          null -> "'${
            AssistantTools.optTrimmedString(
              "app",
              json,
            )
          }' is not installed."
          else -> {
            when {
              // ACTION_DELETE with a package URI opens the system uninstall prompt. The app is
              // removed only if the user confirms there.
              bridge.startIntentSafely(Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg"))) ->
                "Android is asking to confirm uninstalling ${bridge.appLabel(pkg)}."
              else -> "Could not start the uninstall."
            }
          }
        }
      }()
      21 -> return {
        val query = AssistantTools.optTrimmedString("query", json)
        val marketUrl = "market://search?q=${Uri.encode(query)}"
        val webUrl = "https://play.google.com/store/search?q=${Uri.encode(query)}&c=apps"
        when {
          // The store app URI is tried first. Because || short-circuits, the web search page opens
          // only when the first call returns false.
          bridge.openUri(marketUrl, null) || bridge.openUri(webUrl, null) ->
            "Play Store is open for '$query'."
          else -> "Could not open the Play Store."
        }
      }()
      22 -> return describeLocation(json)
      23 -> return {
        // The on-screen button is searched for only when the video app is in front and
        // accessibility is on. Otherwise the media key is used.
        val lookForButton = AssistantTools.frontPackageName() == "com.google.android.youtube" &&
          AssistantTools.accessibilityService() != null
        val next = when {
          lookForButton ->
            AssistantTools.readScreenElements().firstOrNull { el ->
              Regex("(?i)(next video|play next|next)").matches(el.visibleText())
            }
          else -> null
        }
        when {
          // If no button is found or the tap fails, the media next key is sent. The reply is "Next
          // track." whatever dispatchMediaKey returns.
          next != null && AssistantTools.tapElement(next) -> "Playing the next video."
          else -> bridge.dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT).let { "Next track." }
        }
      }()
      24 -> return endCall(json)
      25 -> return setLanguage(json)
      26 -> return openPcLink(json)
      27 -> return webSearch(json)
      else -> return {
        when {
          // Without the contacts permission, the lookup is skipped entirely.
          !bridge.hasPermission("android.permission.READ_CONTACTS") -> "Contacts permission is not granted."
          else ->
            bridge.findContacts(AssistantTools.optTrimmedString("name", json)).let { results ->
              when {
                results.isEmpty() ->
                  "No contact named '${
                    AssistantTools.optTrimmedString(
                      "name",
                      json,
                    )
                  }'."
                else ->
                  "Found: ${
                    results.take(5).joinToString("; ") {
                      "${it.optString(
                        "name",
                      )} ${it.optString("phone")}"
                    }
                  }"
              }
            }
        }
      }()
    }
  }

  /**
   * Ends the current call through the accessibility service's "endcall" press. Success means the
   * response has no "error" key.
   */
  private fun endCall(json: JSONObject): Any? {
    val service = AssistantTools.accessibilityService() ?: return bridge.accessibilityOffMessage
    return if (!service.press("endcall").has("error")) "Call ended." else "I could not end the call."
  }

  /**
   * Finds a taught routine by its spoken name and runs it. If none matches, the reply lists the
   * known routine names instead.
   */
  private fun runTaughtTask(json: JSONObject): Any? {
    val context = bridge.context
    val spoken = AssistantTools.optTrimmedString("name", json)
    val wanted = spoken.lowercase(Locale.ROOT).trim()
    var match: String? = null
    if (wanted.isNotBlank()) {
      val names = TaughtTasks.all(context).keys().asSequence().toList()
      // Exact name first, then containment either way, then the most shared words.
      match = names.firstOrNull { it.equals(wanted, ignoreCase = true) }
        ?: names.firstOrNull { name ->
          val lc = name.lowercase(Locale.ROOT)
          wanted.contains(lc) || lc.contains(wanted)
        }
      if (match == null) {
        // Only words longer than 2 characters count, so short words such as "to" or "my" cannot
        // decide the match.
        val words = wanted.split(Regex("\\W+")).filter { it.length > 2 }.toSet()
        // maxByOrNull returns the first name with the highest count of shared words. takeIf then
        // rejects it if it shares no word at all, so a zero-score best leaves match null.
        val best = names.maxByOrNull { name ->
          name.lowercase(Locale.ROOT).split(Regex("\\W+")).count { it in words }
        }
        match = best?.takeIf { candidate ->
          candidate.lowercase(Locale.ROOT).split(Regex("\\W+")).any { it in words }
        }
      }
    }
    // A blank spoken name also ends up here, because the matching above is skipped and match stays
    // null.
    if (match == null) {
      val names = TaughtTasks.all(context).keys().asSequence().toList()
      if (names.isEmpty()) {
        return "No taught tasks yet. Open the menu, TEACH ROUTINES, press REC and do the task once."
      }
      return "I know these tasks: ${names.joinToString()}."
    }
    // The routine's "said" field is returned as the reply. optString gives an empty string if that
    // field is absent.
    return TaughtTasks.run(context, match).optString("said")
  }

  /**
   * Captures the screen through the accessibility service and saves the PNG decoded from the
   * "png_b64" field. The file name uses the current time in milliseconds.
   */
  private fun takeScreenshot(json: JSONObject): Any? {
    val context = bridge.context
    val service = AssistantTools.accessibilityService() ?: return bridge.accessibilityOffMessage
    bridge.bringTargetToFront()
    val shot = service.screenshotB64()
    if (shot.has("error")) {
      return "Screenshot failed: ${shot.optString("message")}"
    }
    return try {
      val bytes = Base64.decode(shot.optString("png_b64"), Base64.NO_WRAP)
      val fileName = "Lornerio_${System.currentTimeMillis()}.png"
      // From SDK 29 on, the image goes into the shared Pictures/Lornerio collection through
      // MediaStore. Older versions write into the app's own external files directory instead.
      if (Build.VERSION.SDK_INT >= 29) {
        val values = ContentValues()
        values.put("_display_name", fileName)
        values.put("mime_type", "image/png")
        values.put("relative_path", "Pictures/Lornerio")
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
          ?: return "Could not save the screenshot."
        context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
        "Screenshot saved in Pictures/Lornerio."
      } else {
        FileOutputStream(File(context.getExternalFilesDir(null), fileName)).use { it.write(bytes) }
        "Screenshot saved as $fileName."
      }
    } catch (e: Exception) {
      "Could not save the screenshot: ${e.message}"
    }
  }

  /**
   * Reports the nearest named place from the newest last-known fix, or raw coordinates when no
   * place name can be found. It never asks for a fresh fix.
   */
  private fun describeLocation(json: JSONObject): Any? {
    val context = bridge.context
    // Either the coarse or the fine location permission is enough to continue.
    if (!bridge.hasPermission("android.permission.ACCESS_COARSE_LOCATION") &&
      !bridge.hasPermission("android.permission.ACCESS_FINE_LOCATION")
    ) {
      return "Location permission is not granted. Open Lornerio settings and allow location."
    }
    val manager = context.getSystemService("location") as LocationManager
    var place: String? = null
    var location: Location? = null
    try {
      // Newest last-known fix over all providers.
      location = listOf("gps", "network", "passive").mapNotNull { provider ->
        try {
          // A provider that is disabled or refused throws, and that throw is turned into null. The
          // remaining providers still count, and the newest fix by time wins.
          manager.getLastKnownLocation(provider)
        } catch (e: Exception) {
          null
        }
      }.maxByOrNull { it.time }
    } catch (e: Exception) {
    }
    if (location == null) {
      return "I do not have a location fix yet. Open Google Maps once, then ask again."
    }
    try {
      // Geocoding asks for one address. A failure or an empty result leaves place null, so the
      // coordinates are reported instead.
      val address = Geocoder(context, Locale.getDefault())
        .getFromLocation(location.latitude, location.longitude, 1)
        ?.firstOrNull()
      if (address != null) {
        // Null and blank parts are skipped. For example, a null sub-locality with a locality "X"
        // and an admin area "Y" gives "X, Y".
        place = listOfNotNull(address.subLocality, address.locality, address.adminArea)
          .filter { !it.isBlank() }
          .joinToString(", ")
      }
    } catch (e: Exception) {
    }
    return if (place != null && place.isNotBlank()) {
      "You are near $place."
    } else {
      "Your location is ${String.format("%.4f", location.latitude)}, ${String.format("%.4f", location.longitude)}."
    }
  }

  /**
   * Maps the spoken language to one of "hinglish", "hi" or "en" and passes it to the
   * onLanguageChange callback, if one is set.
   */
  private fun setLanguage(json: JSONObject): Any? {
    val language = AssistantTools.optTrimmedString("language", json).lowercase(Locale.ROOT).trim()
    // The Hinglish test must run first, because "hinglish" also starts with "hi". A value
    // containing "mix" also counts as Hinglish, and any value starting with "hi", such as "hindi",
    // selects "hi".
    val mode = if (language.startsWith("hinglish") || language.contains("mix")) {
      "hinglish"
    } else if (language.startsWith("hi")) {
      "hi"
    } else {
      "en"
    }
    // If no callback is set, the mode is not applied anywhere, but the confirmation sentence is
    // still returned.
    bridge.onLanguageChange?.invoke(mode)
    return when (mode) {
      "hinglish" -> "Theek hai, ab main Hinglish mein hi baat karungi."
      "hi" -> "\u0920\u0940\u0915 \u0939\u0948, \u0905\u092c \u092e\u0948\u0902 \u0939\u093f\u0902\u0926\u0940 \u092e\u0947\u0902 \u092c\u093e\u0924 \u0915\u0930\u0942\u0901\u0917\u0940\u0964"
      else -> "Switching to English."
    }
  }

  /**
   * Opens MainActivity from the bridge's context. The reply depends only on whether the intent
   * could be started.
   */
  private fun openPcLink(json: JSONObject): Any? {
    return if (bridge.startIntentSafely(Intent(bridge.context, MainActivity::class.java))) {
      "The PC link screen is open."
    } else {
      "Could not open it."
    }
  }

  /**
   * Uses the same video call as branch 11, but with orBest false.
   */
  private fun webSearch(json: JSONObject): Any? {
    return bridge.playYoutubeVideo(AssistantTools.optTrimmedString("query", json), orBest = false)
  }
}
