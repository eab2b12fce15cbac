package org.calsalix.query;

/**
 * Thrown when a Query as a whole cannot be submitted, e.g. for an unknown database.
 */
public class InvalidQueryException extends QueryException
{
     public InvalidQueryException (String message)
     {
          super(message);
     }
}
