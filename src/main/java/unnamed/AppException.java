/*
 * Unchecked exception for application errors, with or without a message.
 */
package unnamed;

public class AppException
    extends RuntimeException
{
    public AppException()
    {
    }

    public AppException(String message)
    {
        super(message);
    }
}
