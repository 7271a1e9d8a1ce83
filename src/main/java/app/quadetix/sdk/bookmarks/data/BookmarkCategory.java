package app.quadetix.sdk.bookmarks.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of bookmarks kept in one file of the bookmarks folder. A parcel carries its id, name and file; the
 * bookmarks stay with BookmarkManager (getCategoryById).
 */
public class BookmarkCategory implements Parcelable
{
  private final long mId;
  private final String mName;
  private final String mFilePath;
  private final List<MapObject> mBookmarks = new ArrayList<>();

  BookmarkCategory(long id, String name, String filePath)
  {
    mId = id;
    mName = name;
    mFilePath = filePath;
  }

  public long getId()
  {
    return mId;
  }

  public String getName()
  {
    return mName;
  }

  @NonNull
  public File getFile()
  {
    return new File(mFilePath);
  }

  /** The bookmarks in file order (empty in a category read from a parcel). */
  @NonNull
  public List<MapObject> getBookmarks()
  {
    return mBookmarks;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeLong(mId);
    dest.writeString(mName);
    dest.writeString(mFilePath);
  }

  public static final Parcelable.Creator<BookmarkCategory> CREATOR = new Parcelable.Creator<>()
  {
    @Override
    public BookmarkCategory createFromParcel(Parcel in)
    {
      return new BookmarkCategory(in.readLong(), in.readString(), in.readString());
    }

    @Override
    public BookmarkCategory[] newArray(int size)
    {
      return new BookmarkCategory[size];
    }
  };
}
