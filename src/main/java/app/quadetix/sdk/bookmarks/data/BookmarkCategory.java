package app.quadetix.sdk.bookmarks.data;

// SKELETON
public class BookmarkCategory implements android.os.Parcelable {
  public int describeContents() { return 0; }
  public void writeToParcel(android.os.Parcel p0, int p1) { }
  public static final android.os.Parcelable.Creator<BookmarkCategory> CREATOR = null;
}
