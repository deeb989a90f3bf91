// Stand-in for Cloud Storage for Firebase's reference; the app calls none of its members.
package com.google.firebase.storage;

public class StorageReference {
}
