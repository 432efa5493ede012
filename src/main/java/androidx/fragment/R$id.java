/*
 * Exposes three fixed integer identifiers as public static constants.
 */
package androidx.fragment;

public final class R$id {
   public static final int fragment_container_view_tag = 2131296488;
   public static final int special_effects_controller_view_tag = 2131296754;
   public static final int visible_removing_fragment_view_tag = 2131296849;

   /**
    * Private constructor stops instances from being created.
    */
   private R$id() {
   }
}
