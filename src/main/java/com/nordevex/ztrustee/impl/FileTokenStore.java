/*
 * Keeps the server's rolling auth token in a per-host file and guards each read and write with an
 * exclusive file lock. Each getLastToken or setNextToken call opens the file and takes the lock
 * without waiting. It then reads or overwrites the whole content as UTF-8, and its finally block
 * releases the lock and closes the file. If another program holds the lock, the call fails with a
 * ZtrusteeException instead of blocking.
 */
package com.nordevex.ztrustee.impl;

import com.nordevex.ztrustee.ServerInfo;
import com.nordevex.ztrustee.TokenStore;
import com.nordevex.ztrustee.ZtrusteeException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTokenStore implements TokenStore {

	private Logger log = LoggerFactory.getLogger(FileTokenStore.class);
	
	/**
	 * One open-and-lock session on the token file. lock is null when tryLock finds the file locked
	 * by another program, and callers must check for that.
	 */
	private final class Handle {

		final RandomAccessFile lockFile;
		final FileChannel fileChan;
		final FileLock lock;

		Handle() throws IOException {
			this.lockFile = openLockFile();
			this.fileChan = lockFile.getChannel();
			// If tryLock throws, such as OverlappingFileLockException when this JVM already holds
			// the lock, the file is closed here. No Handle is returned, so dispose could not clean
			// it up.
			try {
				this.lock = fileChan.tryLock();
			} catch (IOException | RuntimeException e) {
				lockFile.close();
				throw e;
			}
		}
		
		/**
		 * Releases resources in reverse order of acquisition and attempts every step even after a
		 * failure. Only the last IOException is thrown once all three are tried; earlier ones are
		 * only logged.
		 */
		void dispose() throws IOException {
			IOException t = null;
			if (lock != null) {
				try {
					lock.release();
				} catch (IOException e) {
					log.error("Failed to release lock", e);
					t = e;
				}
			}
			if (fileChan != null) {
				try {
					fileChan.close();
				} catch (IOException e) {
					log.error("Failed to close lock file channel", e);
					t = e;
				}
			}
			if (lockFile != null) {
				try {
					lockFile.close();
				} catch (IOException e) {
					log.error("Failed to close lock file handle", e);
					t = e;
				}
			}
			if (t != null)
				throw t;
		}
		
	}

	/**
	 * The file is named after the server host, so host1 becomes host1.lock inside confDir.
	 */
	private static File getLockPath(File confDir, ServerInfo serverInfo) {
		return new File(confDir,
				serverInfo.getHostname() + ".lock");
	}
	
	private File lockPath;

	public FileTokenStore(File confDir, ServerInfo serverInfo) throws IOException {
		this(getLockPath(confDir, serverInfo));
	}
	
	public FileTokenStore(File lockPath) throws IOException {
		this.lockPath = lockPath;
	}

	@Override
	public String getLastToken() throws ZtrusteeException {
		Handle handle = null;
		try {
			try {
				handle = new Handle();
				if (handle.lock == null) {
					throw new ZtrusteeException("Could not lock token sync file " + lockPath);
				}
				handle.lockFile.seek(0);
				// The whole file content is the token, so a newly created file gives a zero-length
				// token.
				byte[] buf = new byte[(int)handle.lockFile.length()];
				handle.lockFile.readFully(buf);
				
				return new String(buf, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new ZtrusteeException(e);
			} catch (IOException e) {
				throw new ZtrusteeException(e);
			}
		} finally {
			try {
				if (handle != null) {
					handle.dispose();
				}
			} catch (IOException e) {
				throw new ZtrusteeException(e);
			}
		}
	}

	private RandomAccessFile openLockFile() throws FileNotFoundException {
		// Mode rwd creates the file if it is missing and writes content updates synchronously to
		// the device.
		return new RandomAccessFile(lockPath, "rwd");
	}

	@Override
	public void setNextToken(String nextToken) throws ZtrusteeException {
		Handle handle = null;
		try {
			try {
				handle = new Handle();
				if (handle.lock == null) {
					throw new ZtrusteeException("Could not lock token sync file " + lockPath);
				}
				handle.lockFile.seek(0);
				handle.lockFile.write(nextToken.getBytes("UTF-8"));
				// Drop any leftover bytes of a longer previous token
				handle.lockFile.setLength(handle.lockFile.getFilePointer());
			} catch (UnsupportedEncodingException e) {
				throw new ZtrusteeException(e);
			} catch (IOException e) {
				throw new ZtrusteeException(e);
			}
		} finally {
			try {
				if (handle != null) {
					handle.dispose();
				}
			} catch (IOException e) {
				throw new ZtrusteeException(e);
			}
		}
	}
	
}
