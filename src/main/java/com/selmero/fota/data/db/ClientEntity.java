/*
 * Marks the Room entity mapped to the table named Client.
 */
package com.selmero.fota.data.db;

import android.arch.persistence.room.Entity;

@Entity(tableName = "Client")
public class ClientEntity {

}
