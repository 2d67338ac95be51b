package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A message from another source (Twitter) shown in the networking lists.
 */
@DatabaseTable(tableName = "messages_other")
public class MMOtherModel extends MMBasemodel {
}
