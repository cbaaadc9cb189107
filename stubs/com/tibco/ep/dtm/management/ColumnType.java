package com.tibco.ep.dtm.management;

/*
 * Stand-in for the management framework's column types.
 */
public enum ColumnType
{
   STRING,
   TIMESTAMP,
   INT
}
