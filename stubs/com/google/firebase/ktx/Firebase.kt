// Stand-in for Firebase (com.google.firebase), whose FirebaseApp starts from a ContentProvider
// that Robolectric never starts: the entry points the app imports, working on the device alone.
package com.google.firebase.ktx

object Firebase
