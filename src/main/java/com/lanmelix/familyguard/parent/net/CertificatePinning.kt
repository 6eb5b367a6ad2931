/*
 * Produces an OkHttp CertificatePinner that ties one host name to every entry in a constant pin
 * list. pinner() walks the list in order and registers each pin against that host before building.
 */
package com.lanmelix.familyguard.parent.net

import okhttp3.CertificatePinner

/**
 * Builds the certificate pinner for the parent API host from a fixed list
 * of SHA-256 public key pins.
 */
object CertificatePinning {

    private const val HOST = "pinned-host.example"

    /**
     * OkHttp accepts a connection to the host when any one of these pins matches a certificate in
     * the served chain. Adding entries widens what is accepted, and removing one can make
     * connections fail.
     */
    private val PINS: List<String> = listOf(
        "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=",
        "sha256/diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=",

        "sha256/fk6IOKit1ild5647BH06ujSIq5XbCgqlbYl6ANhhi88=",
        "sha256/sCkq5UWXjg+7mKu9lMhhYF5bGLsy7VI/UNW3tccdR7w=",
        "sha256/LoMHBotttiDko50Gi13uXW71eIy7LAttI+rYT8wXF4w=",

        "sha256/nWN7PSep5XDQdge5zK24CnCRXHr3KvzhKEGxsdqCX9E=",
        "sha256/UaqofZhLVZrGnpKfiIoCLYMuCJ/026CkErUQG8pLx5k=",
        "sha256/brzvtCELCIZUo4sD/qPX0ccRtPsd3DY6RfmxpOU9oB4=",

        "sha256/s/tdAOmUzd8syaTuqfgGvFcn6DzA5Cmb+Vby1ST+U3Y=",
        "sha256/ppiiCCS+BOR6GjPE+kiHMb6SAR8jox6QDiyibJwqz84=",
        "sha256/K7rZOrXHknnsEhUH8nLL4MZkejquUuIvOIr6tCa0rbo=",
        "sha256/bdrBhpj38ffhxpubzkINl0rG+UyossdhcBYj+Zx2fcc=",
        "sha256/kZwN96eHtZftBWrOZUsd6cA4es80n3NzSk/XtYz2EqQ=",
        "sha256/AlSQhgtJirc8ahLyekmtX+Iw+v46yPYRLJt9Cq1GlB0=",
        "sha256/8WR6XuPvrFTIkukwWE/keXm3rNHHbBJxvKHFB22GmIg=",
        "sha256/NYbU7PBwV4y9J67c4guWTki8FJ+uudrXL0a4V4aRcrg=",

        "sha256/0Bbh/jEZSKymTy3kTOhsmlHKBB32EDu1KojrP3YfV9c=",
        "sha256/y7xVm0TVJNahMr2sZydE2jQH8SquXV9yLF9seROHHHU=",
        "sha256/iFvwVyJSxnQdyaUvUERIf+8qk7gRze3612JMwoO3zdU=",
        "sha256/8UQKm3bh5B5TpMtGEym/Yze0GXJr5RPkLhnxxpHF1LI=",
    )

    /**
     * Builds a new pinner on each call; hosts other than HOST are not pinned by it.
     */
    fun pinner(): CertificatePinner {
        val builder = CertificatePinner.Builder()
        for (pin in PINS) {
            builder.add(HOST, pin)
        }
        return builder.build()
    }
}
