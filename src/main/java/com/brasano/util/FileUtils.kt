package com.brasano.util

import java.io.File

/**
 * As the name implies, list files of a given directory safely.
 *
 * @return list of files or an empty list
 */
fun File.safelyListFiles(): List<File> = if (this.isDirectory && this.exists()) this.listFiles()?.toList().orEmpty() else emptyList()
