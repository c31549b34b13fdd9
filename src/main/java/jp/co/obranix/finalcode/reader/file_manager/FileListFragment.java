/*
 * Shows the documents recorded in a stored work-file list and lets the user open them, ask for
 * their info, add one through the system document picker, or select and delete them in an edit
 * mode. onAttach takes the host activity as the callback target, onCreateView wires the activity's
 * header views, and onActivityCreated wires the picker button, keeps the ListView and calls
 * loadFiles to build the adapter. The editMode flag is shared by the click handler and the
 * adapter's row binding: it switches the list between single and multiple choice and decides
 * whether a click opens a file or toggles its check. toggleEditMode and deleteSelected read the
 * header views, listView and adapter, so they rely on both view callbacks having run first.
 */
package jp.co.obranix.finalcode.reader.file_manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.obranix.finalcode.reader.R;
import jp.co.obranix.finalcode.reader.fc.FCNativeInterface;

import androidx.fragment.app.ListFragment;

import app.reader.util.ReaderUtils;

public class FileListFragment extends ListFragment {

	// Interface
	public interface FileListCallbacks {
		void onFileInfo(Uri uri);
		void onFileOpen(Uri uri);
	}

	/**
	 * Set in onAttach and stays null until then.
	 */
	private FileListCallbacks callbacks = null;
	private ListView listView = null;
	private FileListAdapter adapter = null;
	/**
	 * When true, a row click toggles its selection instead of reporting the file to the callbacks.
	 */
	private boolean editMode = false;
	private ImageView leftImageMenu = null;
	private TextView leftTextMenu = null;
	private TextView rightTextMenu = null;
	private TextView filerChangeText = null;

	/**
	 * Reads the saved Uri strings and keeps only those still readable. Unreadable entries are
	 * removed from the saved list as a side effect, so they do not come back on the next load.
	 */
	private void loadFiles(){

		// 保存済みリストから取得
		List<String> hist = ReaderUtils.getWorkDirList(getActivity());
		List<Uri> entries = new ArrayList<>();
		List<String> display = new ArrayList<>();
		for(int i = 0, n = hist.size(); i < n; ++i){
			Uri uri = Uri.parse(hist.get(i));
			if(ReaderUtils.canReadUri(getContext(), uri)){
				entries.add(uri);
				String displayName = ReaderUtils.getWorkDirDisplayName(getActivity(), uri.toString());
				// With no recorded display name, the row shows the file name taken from the Uri
				// instead.
				if(displayName.equals("")){
					displayName = ReaderUtils.getFileName(uri.toString());
				}
				display.add(displayName);
			}else{
				ReaderUtils.removeWorkDirEntry(getActivity(), uri.toString());
			}
		}

		// Sort と 一致Index
		List<Uri> resortEntries = new ArrayList<>(); // Index ソート後
		// Sorts the names and then rebuilds the Uri list in the same order. Each matched name is
		// blanked in the original list so that repeated names map to different Uris. Example:
		// names [b, a, b] with Uris [U0, U1, U2] sort to [a, b, b], which gives Uris [U1, U0, U2].
		List<String> resortDisplay = new ArrayList<>(display);
		Collections.sort(resortDisplay, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs){
				// Plain String comparison is case-sensitive by character code, so "Zeta" sorts
				// before "alpha".
				return lhs.compareTo(rhs);
			}
		});
		for(String row: resortDisplay){
			int index = display.indexOf(row);
			display.set(index, "");
			resortEntries.add(entries.get(index));
		}

		// リスト表示
		adapter = new FileListAdapter(getActivity(), resortEntries, resortDisplay);
		setListAdapter(adapter);
	}

	/**
	 * Scans the sparse array and returns the stored flag for the position. A position with no
	 * entry, or no array at all, counts as unchecked.
	 */
	private boolean isItemChecked(int position){
		SparseBooleanArray arr = listView.getCheckedItemPositions();
		if(arr != null){
			for(int i = 0, n = arr.size(); i < n; ++i){
				if(arr.keyAt(i) == position){
					return arr.valueAt(i);
				}
			}
		}
		return false;
	}

	private void openDocumentPicker(){
		// Leaves edit mode first so the list is back in single-choice mode when the picker
		// returns.
		if(editMode){
			toggleEditMode();
		}
		ReaderUtils.startFilePicker(getActivity(), 100, Intent.ACTION_OPEN_DOCUMENT);
	}

	/**
	 * With no checked rows, every row is targeted and the "all delete" message is shown. With an
	 * empty adapter nothing happens and no dialog opens.
	 */
	private void deleteSelected(){

		SparseBooleanArray arr = listView.getCheckedItemPositions();
		if(arr == null){
			return;
		}

		// 選択されているアイテムを集計
		final List<Integer> list = new ArrayList<>();
		for(int i = 0, n = arr.size(); i < n; ++i){
			if(arr.valueAt(i)){
				list.add(arr.keyAt(i));
			}
		}

		// アイテムが無ければリスト全てを選択
		int resourceString = R.string.ACTION_ALL_DELETE;
		if(list.size() == 0){
			int c = adapter.getCount();
			if(c == 0){
				return;
			}
			for(int i = 0; i < c; ++i){
				list.add(i);
			}
		}else{
			resourceString = R.string.ACTION_DELETE;
		}

		// 個数
		final int selectedCount = list.size();

		// 選択リストからフィールド情報を作成して確認のダイアログ表示
		new AlertDialog.Builder(getActivity())
				.setNegativeButton("Cancel", null)
				.setPositiveButton("OK", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						// All Uris are resolved before anything is removed, because each
						// removeItem shifts the positions of the rows after it.
						List<Uri> items = new ArrayList<>();
						for(int i = 0; i < selectedCount; ++i){
							items.add(adapter.getItem(list.get(i)));
						}
						for(int i = 0, n = items.size(); i < n; ++i){
							// 作業ファイルのパスを取得
							String workDirPath = ReaderUtils.getWorkDirPath(getActivity(), items.get(i).toString());
							// ヘッダーを読み取り
							String[] header = FCNativeInterface.getHeader(workDirPath);
							// Cache files can only be located when the header reads; without it
							// only the work file and the list entry are removed.
							if(header != null){
								// キャッシュファイル (false) を削除
								File cache = new File(ReaderUtils.getCachedFilePath(getActivity(), workDirPath, header[0], false));
								if(cache.exists()){
									cache.delete();
								}
								// キャッシュファイル (true) を削除
								File cacheEnc = new File(ReaderUtils.getCachedFilePath(getActivity(), workDirPath, header[0], true));
								if(cacheEnc.exists()){
									cacheEnc.delete();
								}
							}
							// 作業ファイルを削除
							if(workDirPath != ""){
								File f = new File(workDirPath);
								if(f.exists()){
									f.delete();
								}
							}
							// 保存済みリストから削除
							ReaderUtils.removeWorkDirEntry(getActivity(), items.get(i).toString());
							// リストから削除
							adapter.removeItem(items.get(i));
						}
						items.clear();
						// After deleting, the mode is flipped back, so a deletion started in edit
						// mode returns the list to normal mode.
						toggleEditMode();
					}
				})
				.setMessage(resourceString)
				.show();
	}

	// 編集モード切替
	private void toggleEditMode(){
		// Flips the flag and branches on its new value. When the list is empty on entering, the
		// delete label is greyed and disabled, because there is nothing it could delete.
		if((editMode = !editMode)){
			filerChangeText.setVisibility(View.GONE);
			leftImageMenu.setVisibility(View.GONE);
			leftTextMenu.setText(R.string.NAVI_ALL_DELETE_TITLE);
			if(adapter.getCount() == 0){
				leftTextMenu.setTextColor(getActivity().getResources().getColorStateList(android.R.color.darker_gray));
				leftTextMenu.setEnabled(false);
			}else{
				leftTextMenu.setTextColor(getActivity().getResources().getColorStateList(R.drawable.text_red_color));
				leftTextMenu.setEnabled(true);
			}
			leftTextMenu.setVisibility(View.VISIBLE);
			rightTextMenu.setText(R.string.NAVI_FINISH_TITLE);
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			clearCheckedItems();
		}else{
			filerChangeText.setVisibility(View.VISIBLE);
			leftImageMenu.setVisibility(View.VISIBLE);
			leftTextMenu.setVisibility(View.GONE);
			leftTextMenu.setTextColor(getActivity().getResources().getColorStateList(R.drawable.text_red_color));
			rightTextMenu.setText(R.string.NAVI_EDIT_TITLE);
			clearCheckedItems();
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		// Rebinds the visible rows so that getView shows or hides the checkboxes and info buttons
		// for the new mode.
		adapter.notifyDataSetChanged();
	}

	private void clearCheckedItems(){

		SparseBooleanArray arr = listView.getCheckedItemPositions();
		if(arr == null){
			return;
		}

		// Unchecks only the positions whose flag is true. Entries that are already false are left
		// as they are.
		for(int i = 0, n = arr.size(); i < n; ++i){
			if(arr.valueAt(i)){
				listView.setItemChecked(arr.keyAt(i), false);
			}
		}
	}

	// ---------------------------------------
	// Fragment Methods
	// ---------------------------------------

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		// パス表示を隠す
		getActivity().findViewById(R.id.current_path_text).setVisibility(View.GONE);

		// ディレクトリ選択ボタン
		filerChangeText = getActivity().findViewById(R.id.filer_change_text);
		filerChangeText.setText(R.string.ROW_SHOW_LOCAL_FILE_);
		filerChangeText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				openDocumentPicker();
			}
		});

		// リスト読み込み
		listView = getListView();
		// Must run after listView is assigned, since the adapter's row binding reads the checked
		// positions through it.
		loadFiles();
	}

	/** Activity接続 */
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);

		// callbacks取得
		try{
			// ファイル選択イベント
			callbacks = (FileListCallbacks)activity;
		}catch(ClassCastException e){
			throw new ClassCastException(activity.toString()
					+ " must implement FileListFragment.FileListCallbacks");
		}

		setHasOptionsMenu(true);
	}

	/** View作成 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		// ヘッダー情報
		TextView title = getActivity().findViewById(R.id.center_title);
		title.setText(R.string.NAVI_FILE_LIST_TITLE);

		leftImageMenu = getActivity().findViewById(R.id.left_iamge_menu);
		leftImageMenu.setVisibility(View.VISIBLE);
		leftImageMenu.setEnabled(true);

		leftTextMenu = getActivity().findViewById(R.id.left_text_menu);
		leftTextMenu.setEnabled(true);
		leftTextMenu.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				deleteSelected();
			}
		});

		rightTextMenu = getActivity().findViewById(R.id.right_text_menu);
		rightTextMenu.setVisibility(View.VISIBLE);
		rightTextMenu.setEnabled(true);
		rightTextMenu.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				toggleEditMode();
			}
		});

		// Returns the default ListFragment view, which supplies the ListView used later.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	// ---------------------------------------
	// ListFragment Methods
	// ---------------------------------------

	@Override
	public void onListItemClick(ListView l, View v, int position, long id){

		if(editMode){
			// 編集
			SparseBooleanArray arr = listView.getCheckedItemPositions();
			if(arr == null){
				return;
			}
			int targetCount = 0;
			boolean selected = false;
			for(int i = 0, n = arr.size(); i < n; ++i){
				if(arr.valueAt(i)){
					targetCount++;
					if(arr.keyAt(i) == position){
						selected = true;
					}
				}
			}

			// 削除ボタンの表示を更新
			leftTextMenu.setText((targetCount == 0)? R.string.NAVI_ALL_DELETE_TITLE: R.string.NAVI_DELETE_TITLE);

			// チェックボックスが無ければ処理終了
			CheckBox check = v.findViewById(R.id.checkbox);
			if(check == null){
				return;
			}

			// 背景を変更
			check.setChecked(selected);
			v.setBackgroundColor(getResources().getColor(selected ? R.color.list_edit_pressed : android.R.color.white));
			v.invalidate();
			// Writes back the state that was just read, keeping the ListView's record in line with
			// the checkbox and background drawn here.
			listView.setItemChecked(position, selected);
		}else{

			// アダプター取得
			FileListAdapter adapter = (FileListAdapter)l.getAdapter();
			if(adapter == null){
				return;
			}

			// 位置指定からアイテムが取れなければ処理終了
			Uri uri = adapter.getItem(position);
			if(uri == null){
				return;
			}

			// A click from the info button arrives through performItemClick with the button as the
			// view, so its id selects onFileInfo. A click on the rest of the row opens the file.
			switch(v.getId()){
				case R.id.file_info:
					callbacks.onFileInfo(uri);
					break;
				default:
					callbacks.onFileOpen(uri);
					break;
			}
		}
	}

	// ---------------------------------------
	// Adapter Class
	// ---------------------------------------

	public class FileListAdapter extends BaseAdapter{

		/**
		 * uris and names are parallel lists: the same index describes the same row. removeItem
		 * keeps them aligned.
		 */
		private final LayoutInflater inflater;
		private List<Uri> uris = new ArrayList<>();
		private List<String> names = new ArrayList<>();

		/**
		 * Keeps the given lists themselves, so changes made through removeItem act on the lists
		 * built in loadFiles.
		 */
		public FileListAdapter(Context context, List<Uri> _uris, List<String> _names){
			this.inflater = LayoutInflater.from(context);
			this.uris = _uris;
			this.names = _names;
		}

		@Override
		public int getCount(){
			return uris.size();
		}

		@Override
		public Uri getItem(int position){
			return uris.get(position);
		}

		@Override
		public long getItemId(int position){
			return position;
		}

		public void removeItem(Uri uri){
			// Removes the first equal Uri together with the name at the same index, so the Uri is
			// expected to be in the list.
			int position = uris.indexOf(uri);
			uris.remove(position);
			names.remove(position);
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent){

			// Inflates only when no recycled row is given. Every branch below resets visibility
			// and state, so a reused row shows nothing left over from its earlier position.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.filemanager_row, parent, false);
			}

			// アイテム作成
			Uri uri = getItem(position);
			TextView fileName = convertView.findViewById(R.id.file_name);
			fileName.setText(names.get(position));

			// Viewを取得
			CheckBox check = convertView.findViewById(R.id.checkbox);
			Button fileInfo = convertView.findViewById(R.id.file_info);

			// 編集モード
			if(editMode){
				// The checkbox and background come from the ListView's checked positions, not from
				// the view, so they stay correct after scrolling.
				boolean selected = isItemChecked(position);
				check.setChecked(selected);
				int color = selected ? R.color.list_edit_pressed : android.R.color.white;
				convertView.setBackgroundColor(getResources().getColor(color));
				check.setVisibility(View.VISIBLE);
				fileInfo.setVisibility(View.INVISIBLE);
			}else{
				convertView.setBackgroundResource(R.drawable.list_item_color);
				check.setChecked(false);
				check.setVisibility(View.GONE);
				fileInfo.setVisibility(View.VISIBLE);
				// The listener is set on every bind because it captures the row's position.
				fileInfo.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						((ListView)parent).performItemClick(v, position, v.getId());
					}
				});
			}

			// 情報ボタン表示
			if(names.get(position).toLowerCase().endsWith(".fcl") || names.get(position).toLowerCase().endsWith(".html")){
			}else{
				fileInfo.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}
	}
}
