/*
 * Native side of ShortcutManager for Linux under X11.
 *
 * Each shortcut is grabbed on the root window (XGrabKey), so it fires whatever window has focus.
 * One display connection is opened at the first registration, with one background thread that
 * reads its KeyPress events and calls ShortcutManager.notifyListeners(id) for each match.
 */
#include <jni.h>
#include <X11/Xlib.h>
#include <X11/keysym.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>

/* Shortcut's modifier bits. */
#define MOD_ALT   0x01
#define MOD_CTRL  0x02
#define MOD_SHIFT 0x04
#define MOD_SUPER 0x08

#define X_MODIFIERS (ShiftMask | ControlMask | Mod1Mask | Mod4Mask)

typedef struct {
    jint id;
    unsigned int mods;
    KeyCode code;
} Grab;

/* The shortcut is grabbed again with Caps Lock and Num Lock (Mod2) on, so it still fires then. */
static const unsigned int LOCK_VARIANTS[] = { 0, LockMask, Mod2Mask, LockMask | Mod2Mask };

static JavaVM *jvm;
static jclass managerClass;
static jmethodID notifyListeners;

/* Guards the display and the grab table; never held while calling into Java. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Display *display;
static Grab *grabs;
static int grabCount;
static int grabCapacity;

static XErrorHandler previousHandler;
static int grabFailed;

/* Maps a java.awt.event.KeyEvent VK_ code to an X keysym, NoSymbol when there is none. */
static KeySym toKeySym(jint key) {
    if (key >= 0x41 && key <= 0x5A) {          /* VK_A - VK_Z */
        return XK_a + (key - 0x41);
    }
    if (key >= 0x30 && key <= 0x39) {          /* VK_0 - VK_9 */
        return XK_0 + (key - 0x30);
    }
    if (key >= 0x70 && key <= 0x7B) {          /* VK_F1 - VK_F12 */
        return XK_F1 + (key - 0x70);
    }
    if (key >= 0xF000 && key <= 0xF00B) {      /* VK_F13 - VK_F24 */
        return XK_F13 + (key - 0xF000);
    }
    if (key >= 0x60 && key <= 0x69) {          /* VK_NUMPAD0 - VK_NUMPAD9 */
        return XK_KP_0 + (key - 0x60);
    }
    switch (key) {
    case 0x91: return XK_Scroll_Lock;          /* VK_SCROLL_LOCK */
    case 0x13: return XK_Pause;                /* VK_PAUSE */
    case 0x9A: return XK_Print;                /* VK_PRINTSCREEN */
    case 0x9B: return XK_Insert;               /* VK_INSERT */
    case 0x7F: return XK_Delete;               /* VK_DELETE */
    case 0x24: return XK_Home;                 /* VK_HOME */
    case 0x23: return XK_End;                  /* VK_END */
    case 0x21: return XK_Page_Up;              /* VK_PAGE_UP */
    case 0x22: return XK_Page_Down;            /* VK_PAGE_DOWN */
    case 0x25: return XK_Left;                 /* VK_LEFT */
    case 0x26: return XK_Up;                   /* VK_UP */
    case 0x27: return XK_Right;                /* VK_RIGHT */
    case 0x28: return XK_Down;                 /* VK_DOWN */
    case 0x20: return XK_space;                /* VK_SPACE */
    case 0x0A: return XK_Return;               /* VK_ENTER */
    case 0x1B: return XK_Escape;               /* VK_ESCAPE */
    case 0x09: return XK_Tab;                  /* VK_TAB */
    case 0x08: return XK_BackSpace;            /* VK_BACK_SPACE */
    }
    return NoSymbol;
}

static unsigned int toXModifiers(jint modifiers) {
    unsigned int mods = 0;
    if (modifiers & MOD_ALT) {
        mods |= Mod1Mask;
    }
    if (modifiers & MOD_CTRL) {
        mods |= ControlMask;
    }
    if (modifiers & MOD_SHIFT) {
        mods |= ShiftMask;
    }
    if (modifiers & MOD_SUPER) {
        mods |= Mod4Mask;
    }
    return mods;
}

static void throwShortcutException(JNIEnv *env, const char *msg) {
    jclass cls = (*env)->FindClass(env, "com/garrafen/keyboardshortcut/ShortcutException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, msg);
    }
}

/* Xlib's error handler is process-wide: errors of other connections (AWT's) go on to theirs. */
static int onXError(Display *d, XErrorEvent *ev) {
    if (d != display) {
        return previousHandler != NULL ? previousHandler(d, ev) : 0;
    }
    grabFailed = 1;
    return 0;
}

static void setGrabs(KeyCode code, unsigned int mods, int grab) {
    Window root = DefaultRootWindow(display);
    size_t i;
    for (i = 0; i < sizeof(LOCK_VARIANTS) / sizeof(LOCK_VARIANTS[0]); i++) {
        if (grab) {
            XGrabKey(display, code, mods | LOCK_VARIANTS[i], root, False, GrabModeAsync, GrabModeAsync);
        } else {
            XUngrabKey(display, code, mods | LOCK_VARIANTS[i], root);
        }
    }
}

static void *eventLoop(void *arg) {
    JNIEnv *env;
    struct pollfd fd;
    (void) arg;
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != JNI_OK) {
        return NULL;
    }
    fd.fd = ConnectionNumber(display);
    fd.events = POLLIN;
    for (;;) {
        XEvent ev;
        int pending;
        pthread_mutex_lock(&lock);
        pending = XPending(display);
        if (pending) {
            XNextEvent(display, &ev);
        }
        pthread_mutex_unlock(&lock);
        if (!pending) {
            /* The timeout catches events that a registration's XSync queued meanwhile. */
            poll(&fd, 1, 100);
        } else if (ev.type == KeyPress) {
            unsigned int mods = ev.xkey.state & X_MODIFIERS;
            jint *ids;
            int count = 0;
            int i;
            pthread_mutex_lock(&lock);
            ids = malloc(sizeof(jint) * (grabCount + 1));
            for (i = 0; ids != NULL && i < grabCount; i++) {
                if (grabs[i].code == ev.xkey.keycode && grabs[i].mods == mods) {
                    ids[count++] = grabs[i].id;
                }
            }
            pthread_mutex_unlock(&lock);
            for (i = 0; i < count; i++) {
                (*env)->CallStaticVoidMethod(env, managerClass, notifyListeners, ids[i]);
                if ((*env)->ExceptionCheck(env)) {
                    (*env)->ExceptionDescribe(env);
                    (*env)->ExceptionClear(env);
                }
            }
            free(ids);
        }
    }
    return NULL;
}

/* Opens the display and starts the event thread; called with the lock held. */
static int openDisplay(JNIEnv *env, jclass cls) {
    pthread_t thread;
    display = XOpenDisplay(NULL);
    if (display == NULL) {
        return 0;
    }
    (*env)->GetJavaVM(env, &jvm);
    managerClass = (*env)->NewGlobalRef(env, cls);
    notifyListeners = (*env)->GetStaticMethodID(env, cls, "notifyListeners", "(I)V");
    if (pthread_create(&thread, NULL, eventLoop, NULL) != 0) {
        XCloseDisplay(display);
        display = NULL;
        return 0;
    }
    pthread_detach(thread);
    return 1;
}

JNIEXPORT void JNICALL Java_com_garrafen_keyboardshortcut_ShortcutManager_registerOsShortcut(
        JNIEnv *env, jclass cls, jint id, jint modifiers, jint key) {
    char msg[160];
    KeySym sym = toKeySym(key);
    unsigned int mods = toXModifiers(modifiers);
    KeyCode code;
    XErrorHandler handler;

    pthread_mutex_lock(&lock);
    if (display == NULL && !openDisplay(env, cls)) {
        pthread_mutex_unlock(&lock);
        throwShortcutException(env, "Cannot open the X display for keyboard shortcuts");
        return;
    }
    code = sym == NoSymbol ? 0 : XKeysymToKeycode(display, sym);
    if (code == 0) {
        pthread_mutex_unlock(&lock);
        snprintf(msg, sizeof(msg), "No X key for key code %d", (int) key);
        throwShortcutException(env, msg);
        return;
    }
    if (grabCount == grabCapacity) {
        Grab *more = realloc(grabs, sizeof(Grab) * (grabCapacity + 8));
        if (more == NULL) {
            pthread_mutex_unlock(&lock);
            throwShortcutException(env, "Out of memory");
            return;
        }
        grabs = more;
        grabCapacity += 8;
    }

    XSync(display, False);
    grabFailed = 0;
    handler = XSetErrorHandler(onXError);
    if (handler != onXError) {
        previousHandler = handler;
    }
    setGrabs(code, mods, 1);
    XSync(display, False);
    XSetErrorHandler(previousHandler);
    if (grabFailed) {
        setGrabs(code, mods, 0);
        XFlush(display);
        pthread_mutex_unlock(&lock);
        snprintf(msg, sizeof(msg),
                 "The X server refused the grab of key code %d, modifiers %d: another program holds it",
                 (int) key, (int) modifiers);
        throwShortcutException(env, msg);
        return;
    }
    grabs[grabCount].id = id;
    grabs[grabCount].mods = mods;
    grabs[grabCount].code = code;
    grabCount++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_garrafen_keyboardshortcut_ShortcutManager_unregisterOsShortcut(
        JNIEnv *env, jclass cls, jint id, jint modifiers, jint key) {
    int i;
    int shared = 0;
    Grab removed;

    pthread_mutex_lock(&lock);
    for (i = 0; i < grabCount && grabs[i].id != id; i++) {
    }
    if (i < grabCount) {
        removed = grabs[i];
        grabs[i] = grabs[--grabCount];
        /* Another id with the same combination keeps the grab. */
        for (i = 0; i < grabCount; i++) {
            if (grabs[i].code == removed.code && grabs[i].mods == removed.mods) {
                shared = 1;
            }
        }
        if (!shared) {
            setGrabs(removed.code, removed.mods, 0);
            XFlush(display);
        }
    }
    pthread_mutex_unlock(&lock);
}
