/* Stand-in for libjingle_peerconnection_so (WebRTC's native part, loaded by TVUEngine before the engine).
   Nothing in the app calls into it directly; it only has to load. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) { return JNI_VERSION_1_6; }
