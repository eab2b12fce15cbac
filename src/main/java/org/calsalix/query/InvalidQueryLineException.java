/*
 * Exception type for one bad query line; each constructor passes its message, cause or both
 * unchanged to the matching superclass constructor.
 */
package org.calsalix.query;

public class InvalidQueryLineException extends QueryException
{
     public InvalidQueryLineException ()
     {
          super();
     }

     public InvalidQueryLineException (String message)
     {
          super(message);
     }

     public InvalidQueryLineException (Throwable cause)
     {
          super(cause);
     }

     public InvalidQueryLineException (String message, Throwable cause)
     {
          super(message, cause);
     }
}
