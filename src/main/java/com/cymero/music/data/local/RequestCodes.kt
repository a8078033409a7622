/*
 * Request-code constants, plus a mutable size string that updateDataAfterDelete overwrites.
 */
package com.cymero.music.data.local

var DELETE_REQUEST_SONGS_SIZE = ""

const val  DELETE_REQUEST_CODE = 1001
const val MODIFY_REQUEST_CODE = 1002
const val REQUEST_CODE_PICK_IMAGE = 1010
const val MODIFY_REQUEST_SONGS_SIZE = ""
