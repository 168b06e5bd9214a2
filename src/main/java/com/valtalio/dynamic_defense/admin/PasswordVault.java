/*
 * Stores an admin password as a salted SHA-256 hash in a private file and checks candidates
 * against it. storeHashes takes hex strings for a salt and a precomputed hash and writes their
 * bytes back to back. confirmPassword reads both from the same file, hashes the candidate with
 * that salt and compares the result.
 */
package com.valtalio.dynamic_defense.admin;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordVault {
	private static final String TAG = PasswordVault.class.getSimpleName();
	
	private String configPath;
	private boolean verified = false;
	
	public PasswordVault(final Context c) {
		configPath = c.getFilesDir().toString() + "/cfg.cfg";
	}
	
	/**
	 * Returns true only when the lengths match and every byte matches in order; a length mismatch
	 * is also logged.
	 */
	private boolean bytesEqual(final byte[] b1, final byte[] b2) {
		if(b1.length == b2.length) {
			for(int i = 0; i < b1.length; i++) {
				if(b1[i] != b2[i]) {
					return false;
				}
			}
			return true;
		}
		else {
			Log.i(TAG, "Unequal length: " + b1.length +  " : " + b2.length);
		}
		return false;
	}
	private byte[] computeHash(String password, byte[] salt) {
		// Password bytes use the platform default charset, so the stored hash only matches text
		// encoded the same way; the salt is appended after the password.
		byte[] passwordBytes = password.getBytes();
		byte[] dataToHash = new byte[passwordBytes.length + salt.length];
		byte[] hash = null;

		System.arraycopy(passwordBytes, 0, dataToHash, 0, passwordBytes.length);
		System.arraycopy(salt, 0, dataToHash, passwordBytes.length, salt.length);

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			hash = md.digest(dataToHash);
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Algorithm Exception", e);
		}

		return hash;
	}
	
	/**
	 * Overwrites the file with the salt bytes, then the hash bytes. Errors are only logged.
	 */
	private void writeHashes(byte[] salt, byte[] hash) {
		File outFile = new File(configPath);
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(outFile);
			os.write(salt);
			os.write(hash);
			os.flush();
		} catch (Exception e) {
			Log.e(TAG, "writeHash: " + e);
		} finally {
			try{
				if(os != null) {
					os.close();
				}
			}catch(Exception e) {
				Log.e(TAG, "writeHash has leaked: " + e);
			}
		}	
	}

	public void storeHashes(String salt, String hash) {
		int upper_index;
		// Each pair of hex digits becomes one byte, e.g. "0aff" gives 0x0a and 0xff (stored as
		// -1); an odd trailing digit is dropped because the loop stops before it.
		byte[] binSalt = new byte[salt.length()/2];
		byte[] binHash = new byte[hash.length()/2];
		
		int z = 0;
		for(int i = 0; i < salt.length()-1; i += 2) {
			upper_index = i+2;
			binSalt[z++] = (byte) Integer.parseInt( salt.substring(i, upper_index), 16);
		}
		z = 0;
		for(int i = 0; i < hash.length()-1; i += 2) {
			upper_index = i+2;
			binHash[z++] = (byte) Integer.parseInt( hash.substring(i, upper_index), 16);
		}
		
		writeHashes(binSalt, binHash);
		verified = true;
	}

	public boolean confirmPassword(String password) {
		File inFile = new File(this.configPath);
		FileInputStream is = null;
		// The stored salt must be 32 bytes (64 hex digits) for the hash to be read from the right
		// offset; SHA-256 output is also 32 bytes.
		byte[] salt = new byte[32];
		byte[] storedHash = new byte[32];

		boolean verified = false;

		try {
			is = new FileInputStream(inFile);
			is.read(salt);
			is.read(storedHash);
			verified = bytesEqual(storedHash, computeHash(password, salt));
		} catch (IOException e) {
			Log.e(TAG, "confirm: " + e);
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				Log.e(TAG, "confirm has leaked: " + e);
			}
		}

		return verified;
	}
}
