package app.quadetix;

/**
 * Quantity-string IDs, resolved with a count so the platform can pick the plural form.
 */
public abstract class R$plurals
{

  public static int transit_stops_count = 2131886087;

  public static int n_items_selected = 2131886085;
  public static int delete_n_items_dialog_title = 2131886083;

}
