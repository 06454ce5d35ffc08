package im.kuaipai.commons.fragment;

/**
 * BaseFragment's base: rxlifecycle's support RxFragment, which gives bindToLifecycle().
 */
public class RxFragment extends com.trello.rxlifecycle.components.support.RxFragment {
}
