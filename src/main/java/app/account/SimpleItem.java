/*
 * A CarStatus whose inherited level is set from the kind argument.
 */
package app.account;

import app.model.CarStatus;

public final class SimpleItem extends CarStatus
{
    public SimpleItem(int kind)
    {
        this.level = kind;
    }
}
