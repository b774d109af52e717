/*
 * Holds a folder name and an integer id, both set once in the constructor and exposed through
 * getters only.
 */
package com.ralvalix.apps.messageclient.postman.folders;

public class PostmanFolder {

    private String folderName;
    private int folderID;

    public PostmanFolder(String folderName, int folderID) {
        this.folderName = folderName;
        this.folderID = folderID;
    }

    public String getFolderName() {
        return folderName;
    }

    public int getFolderID() {
        return folderID;
    }


}
