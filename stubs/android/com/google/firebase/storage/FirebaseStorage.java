// Stand-in for Cloud Storage for Firebase: the app only takes its root reference.
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();
    private final StorageReference root = new StorageReference();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return root;
    }
}
