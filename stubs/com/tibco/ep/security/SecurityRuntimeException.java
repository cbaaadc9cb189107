package com.tibco.ep.security;

/*
 * Stand-in for the security library's unchecked failure.
 */
public class SecurityRuntimeException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   public SecurityRuntimeException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
