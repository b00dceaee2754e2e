package br.com.aldetra.tv.data.local

/** The server entity under the package name CoreScreens.6 imports. */
typealias ServerProfileEntity = br.com.aldetra.tv.database.ServerProfileEntity
