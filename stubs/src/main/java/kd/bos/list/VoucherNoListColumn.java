// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.list;

/** A list column showing a voucher number. */
public class VoucherNoListColumn extends ListColumn {
}
