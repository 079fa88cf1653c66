// Stand-in for Firebase's FirebaseApp: only the type (the app passes one through to a Flutter
// Firebase plugin call). No Firebase backend is used.
package com.google.firebase;

public class FirebaseApp {
    FirebaseApp() {
    }
}
