/*
 * Acts as a general holder whose three untyped fields take different roles depending on the
 * constructor, with each method casting them back to the types its matching constructor stored. In
 * the startup role, state holds discovered component classes, handlers maps each class to its
 * created instance, and context is the application context. Other constructors make it a key-event
 * dispatcher, a named message or method channel over a messenger, a per-activity window layout
 * registry, or an accessibility bridge holding FlutterJNI. Calling a method on an instance built
 * for a different role fails with a ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Trace;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.renleria.stecuflasher.R;

import io.flutter.embedding.engine.FlutterJNI;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

public final class AppStartup {

  /**
   * volatile, so the double-checked locking in getInstance cannot publish a partly built instance.
   */
  public static volatile AppStartup instance;

  public static final Object lock = new Object();

  public Object context;
  public final Object handlers;
  public Object state;

    /**
     * Only the first call's context is used; later calls return the existing instance whatever
     * context they pass.
     */
    public static AppStartup getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppStartup(context);
                }
            }
        }
        return instance;
    }

    /**
     * Each metadata key whose value equals the androidx_startup string is loaded as a class and
     * kept if it implements ComponentInitializer, then every discovered class is initialized. Null
     * metaData does nothing, and a key naming a missing class aborts with LateinitException.
     */
    public void initializeFromMetadata(Bundle metaData) {
        HashSet<Class<?>> discovered = (HashSet<Class<?>>) state;
        String expectedProvider = ((Context) context).getString(R.string.androidx_startup);
        if (metaData != null) {
            try {
                HashSet<Class<?>> initializing = new HashSet<Class<?>>();
                for (String key : metaData.keySet()) {
                    if (expectedProvider.equals(metaData.getString(key, null))) {
                        Class<?> componentClass = Class.forName(key);
                        if (ComponentInitializer.class.isAssignableFrom(componentClass)) {
                            discovered.add(componentClass);
                        }
                    }
                }
                // discovered is the shared state set, so classes added by earlier calls are passed
                // again to initializeComponent, which skips any already in the map.
                for (Class<?> componentClass : discovered) {
                    initializeComponent(componentClass, initializing);
                }
            } catch (ClassNotFoundException ex) {
                throw new LateinitException(ex);
            }
        }
    }

    /**
     * Null library or assets names fall back to defaults; in this role the three fields hold
     * strings rather than collections.
     */
    public AppStartup(String libraryName, String assetsDir, String directory) {
        handlers = libraryName == null ? "libapp.so" : libraryName;
        state = assetsDir == null ? "flutter_assets" : assetsDir;
        context = directory;
    }

  /**
   * Needs state to be the FlutterJNI stored by the messenger constructor.
   */
  public void dispatchSemanticsAction(int id, SemanticsAction action) {
      ((FlutterJNI) state).dispatchSemanticsAction(id, action);
  }

  public void dispatchSemanticsAction(int id, SemanticsAction action, Serializable args) {
      ((FlutterJNI) state).dispatchSemanticsAction(id, action, args);
  }

  /**
   * Initializes dependencies depth first, before the component itself, keeping the component in
   * initializing while it is in progress. Example: if A depends on B and B on A, initializing A
   * then B reaches A while it is still in the set and throws IllegalStateException, which surfaces
   * wrapped in LateinitException.
   */
  public void initializeComponent(Class<?> componentClass, HashSet<Class<?>> initializing) {
      HashMap<Class<?>, Object> initialized = (HashMap<Class<?>, Object>) this.handlers;
      boolean traceEnabled;
      // On API 29 and later tracing is queried directly. Older releases look up Trace's field and
      // method by reflection once, cache them in AndroidUtils, and treat any reflection failure as
      // tracing off.
      if (Build.VERSION.SDK_INT >= 29) {
          traceEnabled = TraceSupport.isEnabled();
      } else {
        try {
            if (AndroidUtils.isTagEnabledMethod == null) {
                AndroidUtils.traceTagApp = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                AndroidUtils.isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", long.class);
            }
            traceEnabled = (Boolean) AndroidUtils.isTagEnabledMethod.invoke(null, AndroidUtils.traceTagApp);
        } catch (Exception e) {
            AndroidUtils.logReflectionError("isTagEnabled", e);
            traceEnabled = false;
        }
      }
      try {
        if (traceEnabled) {
          Trace.beginSection(AndroidUtils.traceName(componentClass.getSimpleName()));
        }
        if (initializing.contains(componentClass)) {
          throw new IllegalStateException("Cannot initialize " + componentClass.getName() + ". Cycle detected.");
        }
        if (!initialized.containsKey(componentClass)) {
          initializing.add(componentClass);
          try {
            ComponentInitializer componentInitializer = (ComponentInitializer) componentClass.getDeclaredConstructor(new Class<?>[0]).newInstance();
            List dependencies = componentInitializer.dependencies();
            if (!dependencies.isEmpty()) {
              for (Class<?> dependency : (List<Class<?>>) dependencies) {
                if (!initialized.containsKey(dependency)) {
                  initializeComponent(dependency, initializing);
                }
              }
            }
            // The class leaves initializing only after create succeeds, and the stored result lets
            // later requests skip construction.
            Object createdInstance = componentInitializer.create((Context) context);
            initializing.remove(componentClass);
            initialized.put(componentClass, createdInstance);
          } catch (Throwable th) {
            throw new LateinitException(th);
          }
        } else {
          initialized.get(componentClass);
        }
      } finally {
        Trace.endSection();
      }
  }

  /**
   * Events in the state set are ones this object is redispatching; returning false lets them pass
   * on through the view system. Otherwise each handler gets the event with a callback sharing one
   * PendingKeyEvent, and true is returned even though the handlers answer later. With no handlers
   * the event is redispatched at once.
   */
  public boolean handleKeyEvent(KeyEvent event) {
      KeyHandler[] handlerArray = (KeyHandler[]) this.handlers;
      HashSet<KeyEvent> ignoredEvents = (HashSet<KeyEvent>) this.state;
    if (ignoredEvents.remove(event)) {
      return false;
    }
    if (handlerArray.length > 0) {
      PendingKeyEvent eventReplySender = new PendingKeyEvent(this, event);
      for (KeyHandler handler : handlerArray) {
        handler.handleEvent(event, new KeyEventCallback(eventReplySender));
      }
    } else {
      redispatchKeyEvent(event);
    }
    return true;
  }

  /**
   * methodResult is wrapped in a reply adapter only when present, so a null result sends the call
   * with no reply handler.
   */
  public void sendMethodCall(String method, Object arguments, MethodResult methodResult) {
      String channelName = (String) this.state;
      ((ChannelMessenger) this.handlers).send(channelName, ((DataCodec) this.context).encodeMethodCall(new MethodCall(method, arguments)), methodResult == null ? null : new ReplyAdapter(1, this, methodResult));
  }

  /**
   * First tries to apply a key-down event to the active text input; anything not handled there is
   * sent back through the root view.
   */
  public void redispatchKeyEvent(KeyEvent keyEvent) {
      HashSet<KeyEvent> eventsBeingRedispatched = (HashSet<KeyEvent>) this.state;
      FlutterViewHost flutterViewHost = (FlutterViewHost) this.context;
    if (flutterViewHost == null) {
      return;
    }
    io.flutter.plugin.editing.TextInputPlugin textInputPlugin = flutterViewHost.textInputPlugin;
    InputTarget inputTarget = textInputPlugin.inputTarget;
    boolean handled = false;
    if (textInputPlugin.inputMethodManager.isAcceptingText() && inputTarget != null) {
      SpannableStringBuilder editable = inputTarget.editable;
      if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
        // Key codes 21 and 22 move the caret horizontally and 19 and 20 vertically, each passing
        // the shift state along.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
          handled = inputTarget.moveHorizontally(true, keyEvent.isShiftPressed());
        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
          handled = inputTarget.moveHorizontally(false, keyEvent.isShiftPressed());
        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
          handled = inputTarget.moveVertically(true, keyEvent.isShiftPressed());
        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
          handled = inputTarget.moveVertically(false, keyEvent.isShiftPressed());
        } else if (((keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER && keyEvent.getKeyCode() != KeyEvent.KEYCODE_NUMPAD_ENTER) || (inputTarget.editorInfo.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0)) {
          int selectionStart = Selection.getSelectionStart(editable);
          int selectionEnd = Selection.getSelectionEnd(editable);
          int unicodeChar = keyEvent.getUnicodeChar();
          // Example: with selection 5..2 and a typed 'x', 2..5 is deleted, x is inserted at 2 and
          // the caret moves to 3, all in one batch edit. Keys with no character or no selection
          // stay unhandled.
          if (selectionStart >= 0 && selectionEnd >= 0 && unicodeChar != 0) {
            int min = Math.min(selectionStart, selectionEnd);
            int max = Math.max(selectionStart, selectionEnd);
            inputTarget.beginBatchEdit();
            if (min != max) {
              editable.delete(min, max);
            }
            editable.insert(min, String.valueOf((char) unicodeChar));
            min++;
            inputTarget.setSelection(min, min);
            inputTarget.endBatchEdit();
            handled = true;
          }
        } else {
          inputTarget.performEditorAction(inputTarget.editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION);
          handled = true;
        }
      }
    }
    if (!handled) {
      // Marking the event first lets handleKeyEvent recognise it on the way back and return false
      // instead of capturing it again. If the event is still marked afterwards, something consumed
      // it before handleKeyEvent saw it.
      eventsBeingRedispatched.add(keyEvent);
      flutterViewHost.getRootView().dispatchKeyEvent(keyEvent);
      if (eventsBeingRedispatched.remove(keyEvent)) {
        Log.w("KeyboardManager", "A redispatched key event was consumed before reaching KeyboardManager");
      }
    }
  }

  /**
   * The lock guards only the weak map; an unchanged layout returns early without notifying anyone.
   */
  public void registerActivity(Activity activity, WindowLayoutInfo newLayoutInfo) {
      WeakHashMap<Activity, WindowLayoutInfo> layoutInfoMap = (WeakHashMap<Activity, WindowLayoutInfo>) this.context;
    ReentrantLock stateLock = (ReentrantLock) this.state;
    stateLock.lock();
    try {
      WindowLayoutInfo previousLayoutInfo = layoutInfoMap.get(activity);
      if (newLayoutInfo.equals(previousLayoutInfo)) {
        return;
      }
      layoutInfoMap.put(activity, newLayoutInfo);
    } finally {
      stateLock.unlock();
    }
    // Listeners are notified after the lock is released, and only those registered for this
    // activity receive the new layout.
    for (WindowInfoListener listenerWrapper : ((ActivityRegistry) ((EngineChannelHandler) this.handlers).delegate).listeners) {
        if (!listenerWrapper.activity.equals(activity)) continue;
        listenerWrapper.info = newLayoutInfo;
        listenerWrapper.consumer.accept(newLayoutInfo);
    }
  }

  /**
   * The channel name comes from state, the messenger from handlers and the codec from context, as
   * set by the three-argument constructor.
   */
  public void sendMessage(Serializable message, MessageReplyHandler callback) {
      String channelName = (String) this.state;
      ChannelMessenger binaryMessenger = (ChannelMessenger) this.handlers;
      MessageCodec messageCodec = (MessageCodec) this.context;
      binaryMessenger.send(channelName, messageCodec.encodeMessage(message), callback == null ? null : new ReplyAdapter(0, this, callback));
  }

  public void setMessageHandler(MethodCallHandler handler) {
      String channelName = (String)this.state;
      ((ChannelMessenger) this.handlers).setMessageHandler(channelName, new MethodCall(9, this, handler));
  }

    /**
     * Uses DefaultMethodCodec, so this form suits method channels.
     */
    public AppStartup(ChannelMessenger messenger, String channel) {
    this(messenger, channel, DefaultMethodCodec.INSTANCE);
  }

  /**
   * handlers becomes a separate instance wrapping the messenger, the accessibility channel name
   * and DefaultMessageCodec; incoming messages on that channel go to an EngineChannelHandler.
   */
  public AppStartup(BinaryMessenger binaryMessenger, FlutterJNI flutterJNI) {
      EngineChannelHandler accessibilityMessageHandler = new EngineChannelHandler(0, this);
      this.handlers = new AppStartup(binaryMessenger, "flutter/accessibility", DefaultMessageCodec.INSTANCE);
      binaryMessenger.setMessageHandler("flutter/accessibility", new MethodCall(2, this.handlers, accessibilityMessageHandler));
      this.state = flutterJNI;
  }

  public AppStartup(Object handlers, Object state, Object context) {
      this.handlers = handlers;
      this.state = state;
      this.context = context;
  }

  /**
   * Only handlers is set; state and context stay null.
   */
  public AppStartup() {
      this.handlers = new ConcurrentLinkedQueue();
  }

  /**
   * Window-layout role: a lock plus a weak map keyed by activity, so entries do not keep
   * activities alive.
   */
  public AppStartup(EngineChannelHandler settings) {
    this.handlers = settings;
    this.state = new ReentrantLock();
    this.context = new WeakHashMap<Activity, WindowLayoutInfo>();
  }

  /**
   * Startup role; it keeps the application context rather than the context passed in.
   */
  public AppStartup(Context context) {
    this.context = context.getApplicationContext();
    this.state = new HashSet<Class<?>>();
    this.handlers = new HashMap<Class<?>, Object>();
  }

    /**
     * Key-event role with two handlers, one on the key-event channel and one wrapping the text
     * input channel; the EngineChannelHandler created here gets this object as its delegate.
     */
    public AppStartup(FlutterEngineHost flutterEngineHost) {
        this.state = new HashSet<KeyEvent>();
        this.context = flutterEngineHost;
        FlutterViewHost flutterViewHost = (FlutterViewHost) flutterEngineHost;
        this.handlers = new KeyHandler[]{new KeyEventChannelHandler(flutterViewHost.getBinaryMessenger()), new MethodCall(new TextInputChannel(flutterViewHost.getBinaryMessenger()))};
        new EngineChannelHandler(flutterViewHost.getBinaryMessenger()).delegate = this;
    }
}
