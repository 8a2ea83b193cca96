/*
 * Each instance is either path-based or descriptor-based, fixed by its constructor, and the other
 * mode's fields stay null or zero. Offset and length are stored as given, without checks.
 */
package org.lasque.tusdk.core.struct;
// Where a media file is read from: a file path, or a range of an open file descriptor (an app asset).

import java.io.File;
import java.io.FileDescriptor;

/**
 * 媒体数据源
 */
public class TuSdkMediaDataSource {
	/** 文件路径 */
	private String mPath;
	/** 文件描述符 */
	private FileDescriptor mFileDescriptor;
	/** 数据起始位置 */
	private long mFileDescriptorOffset;
	/** 数据长度 */
	private long mFileDescriptorLength;

	/** 文件数据源 */
	public TuSdkMediaDataSource(String path) {
		mPath = path;
	}

	/** 文件描述符数据源 (e.g. from {@code AssetFileDescriptor}) */
	public TuSdkMediaDataSource(FileDescriptor fileDescriptor, long offset, long length) {
		mFileDescriptor = fileDescriptor;
		mFileDescriptorOffset = offset;
		mFileDescriptorLength = length;
	}

	public String getPath() {
		return mPath;
	}

	public FileDescriptor getFileDescriptor() {
		return mFileDescriptor;
	}

	public long getFileDescriptorOffset() {
		return mFileDescriptorOffset;
	}

	public long getFileDescriptorLength() {
		return mFileDescriptorLength;
	}

	/** 是否可读: an existing file, or an open descriptor */
	public boolean isValid() {
		// A descriptor takes precedence over the path. A path must name an existing regular file,
		// so a directory or a missing file is invalid.
		if (mFileDescriptor != null) return mFileDescriptor.valid();
		return mPath != null && new File(mPath).isFile();
	}
}
