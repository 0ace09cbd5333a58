package com.ixvatro.lpt.data

/** A business error, or a failure put into words the user can read. */
class ApiException(message: String) : Exception(message)
