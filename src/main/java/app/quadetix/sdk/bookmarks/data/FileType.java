package app.quadetix.sdk.bookmarks.data;

// SKELETON
public enum FileType {
  ;
}
