/*
 * Outcome of sending an image: accepted, or already present.
 */
package com.brasano.backendapi

sealed class SendImageResult {
  object OK : SendImageResult()
  object AlreadyExists : SendImageResult()
}
