package org.calsalix.query;

/**
 * The base of the exceptions a Query or its QuerySubmitter throws.
 */
public class QueryException extends Exception
{
     public QueryException ()
     {
          super();
     }

     public QueryException (String message)
     {
          super(message);
     }

     public QueryException (Throwable cause)
     {
          super(cause);
     }

     public QueryException (String message, Throwable cause)
     {
          super(message, cause);
     }
}
